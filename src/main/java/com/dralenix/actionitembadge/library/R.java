package com.dralenix.actionitembadge.library;

public final class R
{
  public static final class color
  {
    public static final int actionbar_text = 2131165201;
    public static final int dark_grey = 2131165215;
    public static final int dark_medium_grey = 2131165214;
    public static final int holo_blue = 2131165204;
    public static final int holo_blue2 = 2131165205;
    public static final int holo_green = 2131165208;
    public static final int holo_green2 = 2131165209;
    public static final int holo_orange = 2131165211;
    public static final int holo_purple = 2131165206;
    public static final int holo_purple2 = 2131165207;
    public static final int holo_red = 2131165202;
    public static final int holo_red2 = 2131165203;
    public static final int holo_yellow = 2131165210;
    public static final int light_grey = 2131165212;
    public static final int light_medium_grey = 2131165213;
  }

  public static final class drawable
  {
    public static final int menu_blue_badge = 2130837942;
    public static final int menu_blue_badge_large = 2130837943;
    public static final int menu_darkgrey_badge = 2130837944;
    public static final int menu_darkgrey_badge_large = 2130837945;
    public static final int menu_green_badge = 2130837946;
    public static final int menu_green_badge_large = 2130837947;
    public static final int menu_grey_badge = 2130837948;
    public static final int menu_grey_badge_large = 2130837949;
    public static final int menu_purple_badge = 2130837950;
    public static final int menu_purple_badge_large = 2130837951;
    public static final int menu_red_badge = 2130837952;
    public static final int menu_red_badge_large = 2130837953;
    public static final int menu_yellow_badge = 2130837954;
    public static final int menu_yellow_badge_large = 2130837955;
  }

  public static final class id
  {
    public static final int menu_badge_button = 2131099960;
    public static final int menu_badge_icon = 2131099958;
    public static final int menu_badge_text = 2131099959;
  }

  public static final class layout
  {
    public static final int menu_badge = 2130903105;
    public static final int menu_badge_large = 2130903106;
  }

  public static final class string
  {
    public static final int define_AndroidActionItemBadge = 2131492864;
    public static final int library_AndroidActionItemBadge_author = 2131492865;
    public static final int library_AndroidActionItemBadge_authorWebsite = 2131492866;
    public static final int library_AndroidActionItemBadge_isOpenSource = 2131492872;
    public static final int library_AndroidActionItemBadge_libraryDescription = 2131492868;
    public static final int library_AndroidActionItemBadge_libraryName = 2131492867;
    public static final int library_AndroidActionItemBadge_libraryVersion = 2131492869;
    public static final int library_AndroidActionItemBadge_libraryWebsite = 2131492870;
    public static final int library_AndroidActionItemBadge_licenseId = 2131492871;
    public static final int library_AndroidActionItemBadge_owner = 2131492874;
    public static final int library_AndroidActionItemBadge_repositoryLink = 2131492873;
    public static final int library_AndroidActionItemBadge_year = 2131492875;
  }
}
