/*
 * Sets GenerateImageFragment's endPointsInterface field from a stored Provider under Dagger's
 * MembersInjector contract. injectMembers draws a value from the provider and passes it to the
 * static injectEndPointsInterface. That method only assigns the field, so it can also be called
 * directly when an EndPointsInterface is already at hand.
 */
package com.jalderex.backgroundanimewallpaperaiphoto.generateImages.fragmentsIG;

import com.jalderex.backgroundanimewallpaperaiphoto.data.remote.EndPointsInterface;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GenerateImageFragment_MembersInjector implements MembersInjector {
    private final Provider endPointsInterfaceProvider;

    public GenerateImageFragment_MembersInjector(Provider endPointsInterfaceProvider) {
        this.endPointsInterfaceProvider = endPointsInterfaceProvider;
    }

    public static MembersInjector create(Provider endPointsInterfaceProvider) {
        return new GenerateImageFragment_MembersInjector(endPointsInterfaceProvider);
    }

    public static void injectEndPointsInterface(GenerateImageFragment instance, EndPointsInterface endPointsInterface) {
        instance.endPointsInterface = endPointsInterface;
    }

    public void injectMembers(GenerateImageFragment instance) {
        injectEndPointsInterface(instance, (EndPointsInterface) endPointsInterfaceProvider.get());
    }

    @Override
    public void injectMembers(Object obj) {
        // Unchecked cast: an object that is not a GenerateImageFragment throws ClassCastException.
        injectMembers((GenerateImageFragment) obj);
    }
}
