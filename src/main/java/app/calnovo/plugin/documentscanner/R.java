package app.calnovo.plugin.documentscanner;

public final class R {
    private R() {}
}
