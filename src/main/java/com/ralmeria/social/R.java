package com.ralmeria.social;

/** Application-specific resources for the MLH Social App. */
public final class R {
  private R() {}

  public static final class style {
    public static int Theme_MLHSocial = 2131492911;

    private style() {}
  }
}
