package bash.org.ru.androidwidget;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
