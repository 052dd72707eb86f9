package com.meltevo.shouyou.bean;

/** A game in the server-opening list: GameInfo already holds the server's time and number. */
public class ServerGameInfo extends GameInfo {
}
