package jp.co.calrotec.evagate;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
