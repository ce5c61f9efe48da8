/*
 * Public data holder for client settings; InAppConfig.init reads its two store public keys.
 */
package ru.lorvator.coreapp.api.model;

public class ClientConfig {

    public String google_public_key;
    public String yandex_public_key;
    public int current_version;
    public int min_version;
    public String current_version_url;

}
