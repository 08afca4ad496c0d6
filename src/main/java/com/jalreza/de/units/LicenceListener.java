package com.jalreza.de.units;

public interface LicenceListener {

    void onStart2();

    void onSuccess();

    void onFailure();
}
