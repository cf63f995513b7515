package dev.myserver.launcher.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.myserver.launcher.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * То, что игрок настраивает руками: где лежит игра, сколько RAM, стартовый размер окна,
 * нужно ли автоматически подключаться к серверу. Хранится в JSON-файле.
 *
 * <p>Все поля имеют значение по умолчанию — отсутствующий файл или ключ означает «стандартное».
 */
public final class Settings {

    /** Что делать лаунчеру после того, как игру запустили. */
    public enum AfterLaunch {
        /** Оставить лаунчер на экране. */
        NOTHING("Оставить открытым"),
        /** Свернуть лаунчер. */
        MINIMIZE("Свернуть"),
        /** Закрыть лаунчер. */
        CLOSE("Закрыть лаунчер");

        private final String label;

        AfterLaunch(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /**
         * Case-insensitive. Null or unknown text falls back to MINIMIZE, the same as the field
         * default.
         */
        static AfterLaunch parse(String s) {
            if (s == null) {
                return MINIMIZE;
            }
            try {
                return AfterLaunch.valueOf(s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return MINIMIZE;
            }
        }
    }

    /** Нижние границы размера окна игры. */
    public static final int MIN_WINDOW_WIDTH = 640;
    public static final int MIN_WINDOW_HEIGHT = 480;

    /** Верхние границы размера окна игры. */
    public static final int MAX_WINDOW_WIDTH = 7680;
    public static final int MAX_WINDOW_HEIGHT = 4320;

    /** Куда писать файл настроек. */
    private Path file;

    /** Папка игры — null означает «папка по умолчанию». */
    private Path gameDir;

    /** Память для игры в мегабайтах. */
    private int memoryMb = RamAdvisor.recommendedMb();

    /** Стартовый размер окна игры — 0 означает «не задан». */
    private int windowWidth;
    private int windowHeight;

    /** Подключаться ли к серверу автоматически. */
    private boolean autoConnect = true;

    /** Просить ли ОС запустить игру на дискретной видеокарте. */
    private boolean discreteGpu = true;

    /** Что делать после запуска игры — по умолчанию свернуть лаунчер. */
    private AfterLaunch afterLaunch = AfterLaunch.MINIMIZE;

    /**
     * Instances come only from defaults() and load().
     */
    private Settings() {
    }

    /** Настройки по умолчанию. */
    public static Settings defaults() {
        // file stays null, so save() on these settings writes nothing.
        return new Settings();
    }

    /** Читает файл настроек по указанному пути. При сбое чтения остаются значения по умолчанию —
     *  битый JSON не должен мешать игроку запускаться. */
    public static Settings load(Path file) {
        // Starts from defaults. Each key below replaces only its own field, and a missing key
        // keeps that field's default.
        Settings s = new Settings();
        s.file = file;
        if (file == null || !Files.isRegularFile(file)) {
            return s;
        }
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) {
                return s;
            }
            JsonObject json = element.getAsJsonObject();
            s.gameDir = path(json, "gameDir");
            // A missing or unreadable value keeps the recommended default. Any value is then
            // forced into 2048..8192.
            s.memoryMb = RamAdvisor.clamp(number(json, "memoryMb", s.memoryMb));
            s.windowWidth = window(json, "windowWidth", MIN_WINDOW_WIDTH, MAX_WINDOW_WIDTH);
            s.windowHeight = window(json, "windowHeight", MIN_WINDOW_HEIGHT, MAX_WINDOW_HEIGHT);
            s.autoConnect = bool(json, "autoConnect", true);
            s.discreteGpu = bool(json, "discreteGpu", true);
            s.afterLaunch = AfterLaunch.parse(json.has("afterLaunch") && json.get("afterLaunch").isJsonPrimitive()
                    ? json.get("afterLaunch").getAsString() : null);
        } catch (IOException | RuntimeException e) {
            // Read and JSON parse failures land here before any field is set, so every field keeps
            // its default.
            Log.info("настройки: файл не прочитан ({}), берём значения по умолчанию", e.getMessage());
        }
        return s;
    }

    /** Сохраняет текущие значения обратно в файл (создаёт папку при необходимости). */
    public void save() throws IOException {
        if (file == null) {
            return;
        }
        JsonObject json = new JsonObject();
        if (gameDir != null) {
            json.addProperty("gameDir", gameDir.toString());
        }
        json.addProperty("memoryMb", memoryMb);
        json.addProperty("windowWidth", windowWidth);
        json.addProperty("windowHeight", windowHeight);
        json.addProperty("autoConnect", autoConnect);
        json.addProperty("discreteGpu", discreteGpu);
        // Stored by enum name, which parse() reads back unchanged.
        json.addProperty("afterLaunch", afterLaunch.name());
        Files.createDirectories(file.getParent());
        Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
        Log.info("настройки сохранены: {}", file);
    }

    /** Возвращает настроенную папку игры или переданный дефолт, если игрок ничего не менял. */
    public Path gameDir(Path defaultDir) {
        return gameDir != null ? gameDir : defaultDir;
    }

    /** Сырой gameDir, null если не задан. */
    public Path customGameDir() {
        return gameDir;
    }

    /** Задание или сброс кастомной папки. null = вернуться к дефолту. */
    public void setGameDir(Path dir) {
        // Stored absolute and normalized, with relative input resolved against the working
        // directory. load() produces the same form.
        this.gameDir = dir == null ? null : dir.toAbsolutePath().normalize();
    }

    public int memoryMb() {
        return memoryMb;
    }

    public void setMemoryMb(int memoryMb) {
        // Out-of-range values are clamped, not rejected: 1000 becomes 2048 and 16000 becomes 8192.
        this.memoryMb = RamAdvisor.clamp(memoryMb);
    }

    public int windowWidth() {
        return windowWidth;
    }

    public int windowHeight() {
        return windowHeight;
    }

    /** Неположительный размер сбрасывает стартовый размер окна в 0×0 («не задавать»). */
    public void setWindowSize(int width, int height) {
        // One non-positive side resets both, so the size is either fully set or 0×0.
        if (width <= 0 || height <= 0) {
            this.windowWidth = 0;
            this.windowHeight = 0;
            return;
        }
        this.windowWidth = clamp(width, MIN_WINDOW_WIDTH, MAX_WINDOW_WIDTH);
        this.windowHeight = clamp(height, MIN_WINDOW_HEIGHT, MAX_WINDOW_HEIGHT);
    }

    /** Задан ли стартовый размер (0×0 означает «не задан»). */
    public boolean hasCustomWindowSize() {
        return windowWidth > 0 && windowHeight > 0;
    }

    public boolean autoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /** true — просить запуск игры на дискретной видеокарте. */
    public boolean discreteGpu() {
        return discreteGpu;
    }

    public void setDiscreteGpu(boolean discreteGpu) {
        this.discreteGpu = discreteGpu;
    }

    public AfterLaunch afterLaunch() {
        return afterLaunch;
    }

    public void setAfterLaunch(AfterLaunch afterLaunch) {
        this.afterLaunch = afterLaunch == null ? AfterLaunch.MINIMIZE : afterLaunch;
    }

    private static Path path(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive()) {
            return null;
        }
        String value = json.get(key).getAsString();
        // Blank text means the default folder, the same as a missing key.
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // A string that is not a valid path falls back to null instead of failing the whole
            // load.
            return Paths.get(value).toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int window(JsonObject json, String key, int min, int max) {
        // Отсутствующий или неположительный размер означает «не задан».
        long raw = number(json, key, 0);
        if (raw <= 0) {
            return 0;
        }
        // Capped to max while still a long, so the int cast cannot wrap. For the width,
        // 5_000_000_000 becomes 7680, not a negative number.
        return clamp((int) Math.min(raw, max), min, max);
    }

    private static long number(JsonObject json, String key, long fallback) {
        try {
            // Values Gson cannot read as a number, such as an array or non-numeric text, yield the
            // fallback instead of failing the load.
            return json.has(key) ? json.get(key).getAsLong() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        try {
            // Values Gson cannot read as a boolean yield the fallback.
            return json.has(key) ? json.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

}
