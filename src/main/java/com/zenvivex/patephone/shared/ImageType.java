package com.zenvivex.patephone.shared;

/**
 * Image sizes the server sends in Image.type; Gson maps them by constant name.
 */
public enum ImageType {
    card_1242, image_1242, image_750, image_640, image_320, image_240, image_180, image_120, image_90
}
