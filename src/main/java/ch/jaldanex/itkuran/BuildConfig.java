package ch.jaldanex.itkuran;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ch.jaldanex.itkuran";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 2026082208;
    public static final String VERSION_NAME = "20260822-0008";
}
