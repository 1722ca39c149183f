/*
 * Contract for looking up implementations by a type string, with one getter for each service.
 * Every getter takes that type string, so one locator can return different implementations of the
 * same service. getEndpoint returns a plain string for a type instead of a service object.
 */
package app.net;

import app.service.AuthService;
import app.service.CartService;
import app.catalog.CatalogService;
import app.service.CheckoutService;
import app.service.DeviceService;
import app.model.Metrics;
import app.service.ProfileService;
import app.service.PaymentService;
import app.service.PushService;
import app.service.RouteService;
import app.search.SearchService;
import app.service.TrackingService;
import app.messaging.MessageService;
import app.service.SyncService;
import app.service.UploadService;
import app.model.VideoService;
import app.messaging.WalletService;
import app.zone.ZoneService;
import app.messaging.LocaleService;
import app.geo.GeoService;
import app.service.SettingsService;

/**
 * return implementations of services
 */

public interface ServiceLocator {
    AuthService getAuthService(String type);
    CartService getCartService(String type);
    CatalogService getCatalogService(String type);
    CheckoutService getCheckoutService(String type);
    DeviceService getDeviceService(String type);
    /**
     * Unlike the other getters, this one returns a Metrics value rather than a service interface.
     */
    Metrics getFeedService(String type);
    /**
     * This is the only getter that takes an extra argument, a sortByDate flag, alongside the type.
     */
    ProfileService getProfileService(String type, boolean sortByDate);
    PaymentService getPaymentService(String type);
    PushService getPushService(String type);
    RouteService getRouteService(String type);
    SearchService getSearchService(String type);
    TrackingService getTrackingService(String type);
    MessageService getMessageService(String type);
    SyncService getSyncService(String type);
    UploadService getUploadService(String type);
    VideoService getVideoService(String type);
    WalletService getWalletService(String type);
    ZoneService getZoneService(String type);
    LocaleService getLocaleService(String type);
    GeoService getGeoService(String type);
    SettingsService getSettingsService(String type);
    /**
     * Returns the endpoint string for the given type rather than a service object.
     */
    String getEndpoint(String type);
}
