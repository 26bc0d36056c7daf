package com.bradavio.drmx.subscription;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int drmx_launcher_blue = 0x7f05003b;
  }

  public static final class drawable {
    private drawable() {}

    public static int drmx_dove_icon = 0x7f070071;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }
}
