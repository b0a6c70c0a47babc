/*
 * Supplies WallpaperRepositryImp objects as a Provider. get() takes an EndPointsInterface from the
 * stored provider and passes it to newInstance, which calls the constructor.
 */
package com.jalderex.backgroundanimewallpaperaiphoto.data.repositry;

import com.jalderex.backgroundanimewallpaperaiphoto.data.remote.EndPointsInterface;

import javax.inject.Provider;

public final class WallpaperRepositryImp_Factory implements Provider {
    private final Provider webApiInterfaceProvider;

    public WallpaperRepositryImp_Factory(Provider webApiInterfaceProvider) {
        this.webApiInterfaceProvider = webApiInterfaceProvider;
    }

    public static WallpaperRepositryImp_Factory create(Provider webApiInterfaceProvider) {
        return new WallpaperRepositryImp_Factory(webApiInterfaceProvider);
    }

    public static WallpaperRepositryImp newInstance(EndPointsInterface webApiInterface) {
        return new WallpaperRepositryImp(webApiInterface);
    }

    @Override
    public WallpaperRepositryImp get() {
        // This factory caches nothing, so every get() builds a new repository.
        return newInstance((EndPointsInterface) webApiInterfaceProvider.get());
    }
}
