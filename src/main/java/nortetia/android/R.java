package nortetia.android;

public final class R
{
  public static final class attr {}
  
  public static final class drawable {
    public static final int ico = 2130837504;
  }
  
  public static final class id {
    public static final int nortetia_notify_Bar1 = 2131165184;
  }
  
  public static final class layout {
    public static final int nortetia_notify_content = 2130903040;
  }
  
  public static final class raw
  {
    public static final int ftp = 2130968576;
  }
  
  public static final class string {
    public static final int app_name = 2131034112;
  }
  
  public static final class style {
    public static final int AppBaseTheme = 2131099648;
    public static final int AppTheme = 2131099649;
  }
}
