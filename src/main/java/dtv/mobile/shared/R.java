package dtv.mobile.shared;

public final class R {
  private R() {}
}
