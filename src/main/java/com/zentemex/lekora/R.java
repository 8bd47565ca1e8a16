package com.zentemex.lekora;

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static int Theme_Lekora = 2131427337;
  }

  public static final class drawable {
    private drawable() {}

    public static int lekora_header_logo = 2130968583;
    public static int lekora_brand_logo = 2130968582;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class raw {
    private raw() {}

    public static int logo = 2131296256;
  }
}
