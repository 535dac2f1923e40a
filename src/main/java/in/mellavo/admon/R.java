package in.mellavo.admon;

public final class R {
    private R() {
    }
}
