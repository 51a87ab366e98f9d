/*
 * Supplies fixed staging settings as RegionData implementations, mirroring the production set. The
 * Kakao and A classes extend StagingBaseConfig, with the A class overriding only the region name,
 * and the Gg, Jp and Kr classes stand alone. Every class reports mode 1. Most values are
 * constants, but StagingGgConfig derives its ports from the category constants in RegionManager,
 * and StagingKrConfig uses non-default ports for every category. No state is kept, so the getters
 * can be called in any order.
 */
package com.norratro.service.data;

import com.norratro.service.RegionData;
import com.norratro.service.RegionManager;

/**
 * ステージング環境のホスト等の設定
 */
public class StagingConfigs {

	/**
	 * Inherits everything from StagingBaseConfig, including the region name kr_kakao.
	 */
	public static class StagingKakaoConfig extends StagingBaseConfig {
	}

	/** Asia: the hosts of the Base config, region "ag" */
	public static class StagingAConfig extends StagingBaseConfig {
		/**
		 * Overrides only the region name; every other value is the StagingBaseConfig one.
		 */
		@Override
		public String getRegionName() {
			return "ag";
		}
	}

	/**
	 * Base staging settings shared by StagingKakaoConfig and StagingAConfig, so an edit here
	 * changes both.
	 */
	public static class StagingBaseConfig implements RegionData {
		@Override
		public int getHttpPort(int category) {
			// Ports are fixed at 80 and 443 whatever the category.
			return 80;
		}
		
		@Override
		public int getHttpsPort(int category) {
			return 443;
		}
		
		@Override
		public int getMode() {
			return 1;
		}
		
		@Override
		public String getAvatarPackage() {
			return "";
		}
		
		@Override
		public String getApHost() {
			return "stg.portal.example";
		}
		
		@Override
		public String getGameHost() {
			// Uses the same game host as ProductionBaseConfig, while login, store, jacket, G and
			// API all share one staging host.
			return "a-ap.service.example";
		}
		
		@Override
		public String getLoginHost() {
			return "stg-a.service.example";
		}
		
		@Override
		public String getStoreHost() {
			return "stg-a.service.example";
		}
		
		@Override
		public String getJacketHost() {
			return "stg-a.service.example";
		}
		
		@Override
		public String getGHost() {
			return "stg-a.service.example";
		}
		
		@Override
		public String getApiHost() {
			return "stg-a.service.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "sys@service-kr.example";
		}
		
		@Override
		public String getPaymentErrorUrl() {
			return "http://stg-web.service.example/google-iab/1/paymenterror.html";
		}
		
		@Override
		public String getPfHost() {
			// Unlike the staging Kr and Gg classes, the Base config gives actual host names for
			// both Pf getters instead of not_support.
			return "pf.stg-a.service.example";
		}
		
		@Override
		public String getPfApiHost() {
			return "pf-api.stg-a.service.example";
		}

		@Override
		public String getRegionName() {
			return "kr_kakao";
		}

		@Override
		public String getAppId() {
			return "";
		}

		@Override
		public String getStoreId() {
			return "";
		}
		
	}
	
	/**
	 * Staging Gg settings; this is the only class in either config set whose ports depend on the
	 * category argument.
	 */
	public static class StagingGgConfig implements RegionData {
		
		@Override
		public int getHttpPort(int category) {
			// Default for every category not matched below, so an unknown or newly added category
			// value gets 30080.
			int port = 30080;

			switch (category) {
			// Ranking and social share the alternate port through the case fall-through. For
			// example, TYPE_CATEGORY_SOCIAL returns 10080, and any other category returns 30080.
			case RegionManager.TYPE_CATEGORY_RANKING:
			case RegionManager.TYPE_CATEGORY_SOCIAL:
				port = 10080;
				break;
				
			default:
				break;
			}
			
			return port;
		}
		
		@Override
		public int getHttpsPort(int category) {
			// Mirrors getHttpPort: 10443 for ranking and social, 30443 otherwise. Keep the two
			// switches in step when adding a category.
			int port = 30443;
			
			switch (category) {
			case RegionManager.TYPE_CATEGORY_RANKING:
			case RegionManager.TYPE_CATEGORY_SOCIAL:
				port = 10443;
				break;
				
			default:
				break;
			}

			return port;
		}

		@Override
		public int getMode() {
			return 1;
		}
		
		@Override
		public String getAvatarPackage() {
			return "";
		}
		
		@Override
		public String getApHost() {
			return "stg.portal.example";
		}
		
		@Override
		public String getGameHost() {
			// Uses the same game host as ProductionGgConfig, while login, store and G share one
			// staging host and jacket and API share another.
			return "g-ap.service.example";
		}
		
		@Override
		public String getLoginHost() {
			return "stg-g-dl.service.example";
		}
		
		@Override
		public String getStoreHost() {
			return "stg-g-dl.service.example";
		}
		
		@Override
		public String getJacketHost() {
			return "stg-g.service.example";
		}
		
		@Override
		public String getGHost() {
			return "stg-g-dl.service.example";
		}
		
		@Override
		public String getApiHost() {
			return "stg-g.service.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "support-am@service.example";
		}
		
		@Override
		public String getPaymentErrorUrl() {
			return "http://stg-web.service.example/google-iab/1/paymenterror.html";
		}
		
		@Override
		public String getPfHost() {
			// Returns not_support instead of a host here and in getPfApiHost, as
			// ProductionGgConfig does.
			return "not_support"; 
		}
		
		@Override
		public String getPfApiHost() {
			return "not_support"; 
		}

		@Override
		public String getRegionName() {
			return "gg";
		}

		@Override
		public String getAppId() {
			return "";
		}

		@Override
		public String getStoreId() {
			return "";
		}
		
	}

	/**
	 * Staging Jp settings. The app id differs from ProductionJpConfig, while the store id and
	 * avatar package are the same.
	 */
	public static class StagingJpConfig implements RegionData {
		@Override
		public int getHttpPort(int category) {
			return 80;
		}
		
		@Override
		public int getHttpsPort(int category) {
			return 443;
		}
		
		@Override
		public int getMode() {
			return 1;
		}
		
		@Override
		public String getAvatarPackage() {
			return "com.norratro.avatar";
		}
		
		@Override
		public String getApHost() {
			return "sb-ap.portal.example";
		}
		
		@Override
		public String getGameHost() {
			// Uses the same game host as ProductionJpConfig; the other hosts point at separate
			// staging hosts.
			return "ap.portal.example";
		}
		
		@Override
		public String getLoginHost() {
			return "ap.sb.service.example";
		}
		
		@Override
		public String getStoreHost() {
			return "store.sb.service.example";
		}
		
		@Override
		public String getJacketHost() {
			return "jacket.sb.service.example";
		}
		
		@Override
		public String getGHost() {
			return "g.sb.service.example";
		}
		
		@Override
		public String getApiHost() {
			return "api.sb.service.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "support@service.example";
		}
		
		@Override
		public String getPaymentErrorUrl() {
			return "http://stg-web.service.example/google-iab/1/paymenterror.html";
		}
		
		@Override
		public String getPfHost() {
			return "sb.pf.service.example";
		}
		
		@Override
		public String getPfApiHost() {
			return "sb.pf-api.service.example";
		}

		@Override
		public String getRegionName() {
			return "jp";
		}

		@Override
		public String getAppId() {
			return "YOUR_STAGING_APP_ID";
		}

		@Override
		public String getStoreId() {
			return "YOUR_STORE_ID";
		}
		
	}

	/**
	 * Staging Kr settings, where every host getter other than the game host and the two Pf getters
	 * returns the same staging host.
	 */
	public static class StagingKrConfig implements RegionData {
		@Override
		public int getHttpPort(int category) {
			// The category is ignored, so every category gets 10080, the value StagingGgConfig
			// uses only for ranking and social.
			return 10080;
		}
		
		@Override
		public int getHttpsPort(int category) {
			return 10443;
		}
		
		@Override
		public int getMode() {
			return 1;
		}
		
		@Override
		public String getAvatarPackage() {
			return "";
		}
		
		@Override
		public String getApHost() {
			return "stg.portal.example";
		}
		
		@Override
		public String getGameHost() {
			return "k-ap.service.example";
		}
		
		@Override
		public String getLoginHost() {
			return "stg-k.service.example";
		}
		
		@Override
		public String getStoreHost() {
			return "stg-k.service.example";
		}
		
		@Override
		public String getJacketHost() {
			return "stg-k.service.example";
		}
		
		@Override
		public String getGHost() {
			return "stg-k.service.example";
		}
		
		@Override
		public String getApiHost() {
			return "stg-k.service.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "contact@service.example";
		}
		
		@Override
		public String getPaymentErrorUrl() {
			return "http://stg-web.service.example/google-iab/1/paymenterror.html";
		}
		
		@Override
		public String getPfHost() {
			// Returns not_support instead of a host, matching ProductionKrConfig.
			return "not_support"; 
		}
		
		@Override
		public String getPfApiHost() {
			return "not_support"; 
		}

		@Override
		public String getRegionName() {
			return "kr";
		}

		@Override
		public String getAppId() {
			return "";
		}

		@Override
		public String getStoreId() {
			return "";
		}
		
	}

}
