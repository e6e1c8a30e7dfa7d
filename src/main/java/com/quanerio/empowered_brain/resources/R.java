package com.quanerio.empowered_brain.resources;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int app_name = 2130837504;
  }

  public static final class xml {
    private xml() {}

    public static final int my_voice_trigger = 2130968576;
  }
}
