/*
 * Carries the banner list from the "banners" key, together with the fields BaseResponse maps; the
 * list is null when the key is absent.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BannersResponse extends BaseResponse {
    private static final long serialVersionUID = 86439835756408362L;

    @SerializedName("banners")
    private List<Banner> banners;

    public List<Banner> getBanners() {
        return banners;
    }
}
