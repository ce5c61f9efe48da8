/*
 * Holds OpenIAB store settings. init builds a map from store name to the public key saved in the
 * client config, so it must run after that config is stored. updateSKU registers each given SKU
 * under its own name, for the active shop type only. It maps only SKUs not already known, so
 * repeated calls skip existing entries.
 */
package ru.lorvator.coreapp.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;

import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

public class InAppConfig {

    public static Map<String, String> STORE_KEYS_MAP;

    public static void init() {
        // Each call replaces the whole map; a missing key from the config is stored as a null
        // value.
        STORE_KEYS_MAP = new HashMap<>();
        STORE_KEYS_MAP.put(OpenIabHelper.NAME_GOOGLE, PreferenceHelper.getClientConfig().google_public_key);
        STORE_KEYS_MAP.put(OpenIabHelper.NAME_YANDEX, PreferenceHelper.getClientConfig().yandex_public_key);
    }

    public static void updateSKU(ArrayList<String> skuArray) {
        for (String sku : skuArray) {
            if (GameUtil.getShopType() == Configuration.ShopType.OPEN_IAB_GOOGLE) {
                if (SkuManager.getInstance().getSku(sku, OpenIabHelper.NAME_GOOGLE) == null) {
                    SkuManager.getInstance().mapSku(sku, OpenIabHelper.NAME_GOOGLE, sku);
                }
            }
            if (GameUtil.getShopType() == Configuration.ShopType.OPEN_IAB_YANDEX) {
                if (SkuManager.getInstance().getSku(sku, OpenIabHelper.NAME_YANDEX) == null) {
                    SkuManager.getInstance().mapSku(sku, OpenIabHelper.NAME_YANDEX, sku);
                }
            }
        }
    }

}
