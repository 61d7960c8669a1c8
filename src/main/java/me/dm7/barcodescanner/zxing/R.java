package me.dm7.barcodescanner.zxing;

public final class R {
  public static final class attr {
    public static final int borderAlpha = 2130903107;
    public static final int borderColor = 2130903108;
    public static final int borderLength = 2130903109;
    public static final int borderWidth = 2130903110;
    public static final int cornerRadius = 2130903153;
    public static final int finderOffset = 2130903180;
    public static final int laserColor = 2130903211;
    public static final int laserEnabled = 2130903212;
    public static final int maskColor = 2130903238;
    public static final int roundedCorner = 2130903269;
    public static final int shouldScaleToFill = 2130903277;
    public static final int squaredFinder = 2130903289;
  }

  public static final class color {
    public static final int viewfinder_border = 2131034204;
    public static final int viewfinder_laser = 2131034205;
    public static final int viewfinder_mask = 2131034206;
  }

  public static final class integer {
    public static final int viewfinder_border_length = 2131361798;
    public static final int viewfinder_border_width = 2131361799;
  }

  public static final class styleable {
    public static final int BarcodeScannerView_borderAlpha = 0;
    public static final int BarcodeScannerView_borderColor = 1;
    public static final int BarcodeScannerView_borderLength = 2;
    public static final int BarcodeScannerView_borderWidth = 3;
    public static final int BarcodeScannerView_cornerRadius = 4;
    public static final int BarcodeScannerView_finderOffset = 5;
    public static final int BarcodeScannerView_laserColor = 6;
    public static final int BarcodeScannerView_laserEnabled = 7;
    public static final int BarcodeScannerView_maskColor = 8;
    public static final int BarcodeScannerView_roundedCorner = 9;
    public static final int BarcodeScannerView_shouldScaleToFill = 10;
    public static final int BarcodeScannerView_squaredFinder = 11;
    public static final int[] BarcodeScannerView = {2130903107, 2130903108, 2130903109, 2130903110, 2130903153,
        2130903180, 2130903211, 2130903212, 2130903238, 2130903269, 2130903277, 2130903289};
  }
}
