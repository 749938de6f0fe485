package com.bravatro.delivery;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_bandi = 0x7F070015;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7F0C0001;

    private string() {}
  }

  public static final class style {
    public static int Theme_BandiDelivery = 0x7F0D0009;

    private style() {}
  }
}
