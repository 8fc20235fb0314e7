package dtv.mobile.android;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2130903052;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;

    public static int ic_launcher_foreground = 2131361793;

    public static int ic_launcher_monochrome = 2131361794;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558401;

    private string() {}
  }

  public static final class style {
    public static int Theme_DTV = 2131623981;

    private style() {}
  }
}
