package com.ly.sbtvd.D203player.Model;

/**
 * 国家：SDK 给出的 id 和英文名
 */
public class Country {
    public int id;
    public String name;
}
