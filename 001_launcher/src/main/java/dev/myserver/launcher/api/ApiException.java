package dev.myserver.launcher.api;

import java.io.IOException;

/** Ошибка обращения к сайту с машинным кодом ({@code NETWORK}, {@code HTTP_404}, код сайта…). */
public class ApiException extends IOException {

    private final String code;

    public ApiException(String code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String code() {
        return code;
    }

    /** Токен не принят сайтом. */
    public boolean isUnauthorized() {
        return "HTTP_401".equals(code) || "UNAUTHORIZED".equals(code);
    }
}
