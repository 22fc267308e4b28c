package com.welriza.semaforo;

/**
 * Este clase es generada de forma automática al compilar la app y será usada por el código como
 * punto de referencia a los recursos de la app.
 */
public final class R {

  private R() {}

  public static final class drawable {

    private drawable() {}

    public static int ic_fondo = 0x7f07006c;

    public static int ic_frente = 0x7f07006d;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {

    private string() {}

    public static int acepta_desc = 0x7f0e001b;

    public static int acepta_nombre = 0x7f0e001c;

    public static int app_name = 0x7f0e0020;

    public static int google_web_client_id = 0x7f0e0033;
  }

  public static final class xml {

    private xml() {}

    public static int acepta_verdes = 0x7f110000;
  }
}
