package top.draravik.app;

/** Made by the build (pom.xml filters this file). */
public final class BuildConfig {
    public static final String VERSION_NAME = "${project.version}";
    public static final int VERSION_CODE = ${version.code};
    public static final String BUILD_TIME = "${build.time}";

    private BuildConfig() {}
}
