package fr.misavia.trans80;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
