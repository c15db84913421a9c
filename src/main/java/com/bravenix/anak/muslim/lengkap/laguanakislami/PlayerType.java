package com.bravenix.anak.muslim.lengkap.laguanakislami;

/** How a track is played: always the built-in streaming player. */
public enum PlayerType {
    STREAM
}
