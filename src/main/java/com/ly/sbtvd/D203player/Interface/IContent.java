package com.ly.sbtvd.D203player.Interface;

/**
 * 标记接口
 */
public interface IContent {
}
