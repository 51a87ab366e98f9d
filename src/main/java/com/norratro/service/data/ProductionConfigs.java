/*
 * Supplies fixed production settings as RegionData implementations, one nested class per region
 * variant, each getter returning a constant, so nothing is computed or cached. Callers pick a
 * class and read hosts, ports, support address, region name and store identifiers from it. No
 * state is shared, and the getters can be called in any order. ProductionKakaoConfig and
 * ProductionAConfig inherit from ProductionBaseConfig, so a change to a Base getter also changes
 * both unless they override it; the Jp, Kr and Gg classes implement RegionData directly and repeat
 * every value.
 */
package com.norratro.service.data;

import com.norratro.service.RegionData;

/**
 * プロダクション環境のホスト等の設定
 */
public class ProductionConfigs {

	/**
	 * Adds nothing to ProductionBaseConfig, so every value it reports comes from the Base class,
	 * including the region name kr_kakao.
	 */
	public static class ProductionKakaoConfig extends ProductionBaseConfig {
	}

	/** Asia: the hosts of the Base config, region "ag" */
	public static class ProductionAConfig extends ProductionBaseConfig {
		/**
		 * This is the class's only override; hosts, ports and every other value still come from
		 * ProductionBaseConfig.
		 */
		@Override
		public String getRegionName() {
			return "ag";
		}
	}
	
	public static class ProductionBaseConfig implements RegionData {
		@Override
		public int getHttpPort(int category) {
			// The category argument is ignored, so every category gets port 80. The same holds for
			// HTTPS with 443 in each production class.
			return 80;
		}
		
		@Override
		public int getHttpsPort(int category) {
			return 443;
		}
		
		@Override
		public int getMode() {
			// Every production class returns 0 here, while every staging class returns 1.
			return 0;
		}
		
		@Override
		public String getAvatarPackage() {
			// Returns an empty string rather than null; ProductionJpConfig is the only production
			// class that names a package here.
			return "";
		}
		
		@Override
		public String getApHost() {
			return "ap.portal.example";
		}
		
		@Override
		public String getGameHost() {
			// getGameHost, getLoginHost, getGHost, getPfHost and getPfApiHost all return the same
			// host here, but each is a separate literal, so changing one does not move the others.
			return "a-ap.service.example";
		}
		
		@Override
		public String getLoginHost() {
			return "a-ap.service.example";
		}
		
		@Override
		public String getStoreHost() {
			return "a-store.service.example";
		}
		
		@Override
		public String getJacketHost() {
			return "a-jacket.service.example";
		}
		
		@Override
		public String getGHost() {
			return "a-ap.service.example";
		}
		
		@Override
		public String getApiHost() {
			return "a-api.service.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "sys@service-kr.example";
		}
		
		@Override
		public String getPaymentErrorUrl() {
			return "http://service.example/google-iab/1/paymenterror.html";
		}
		
		@Override
		public String getPfHost() {
			return "a-ap.service.example";
		}
		
		@Override
		public String getPfApiHost() {
			return "a-ap.service.example";
		}

		@Override
		public String getRegionName() {
			// ProductionKakaoConfig also reports this region name because it does not override it;
			// ProductionAConfig replaces it with ag.
			return "kr_kakao";
		}

		@Override
		public String getAppId() {
			// Empty app and store identifiers are returned here and in the Kr and Gg classes; only
			// ProductionJpConfig fills them in.
			return "";
		}

		@Override
		public String getStoreId() {
			return "";
		}
		
	}

	/**
	 * Standalone Jp settings. Unlike the Base class, it uses one host for the AP, game and login
	 * getters and separate hosts for the two Pf getters.
	 */
	public static class ProductionJpConfig implements RegionData {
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
			return 0;
		}
		
		@Override
		public String getAvatarPackage() {
			// This is the only production class with a non-empty avatar package.
			return "com.norratro.avatar";
		}
		
		@Override
		public String getApHost() {
			return "ap.portal.example";
		}
		
		@Override
		public String getGameHost() {
			return "ap.portal.example";
		}
		
		@Override
		public String getLoginHost() {
			return "ap.portal.example";
		}
		
		@Override
		public String getStoreHost() {
			return "store.portal.example";
		}
		
		@Override
		public String getJacketHost() {
			return "jacket.service.example";
		}
		
		@Override
		public String getGHost() {
			return "g.service.example";
		}
		
		@Override
		public String getApiHost() {
			return "api.service.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "support@service.example";
		}
		
		@Override
		public String getPaymentErrorUrl() {
			return "http://service.example/google-iab/1/paymenterror.html";
		}
		
		@Override
		public String getPfHost() {
			return "pf.service.example";
		}
		
		@Override
		public String getPfApiHost() {
			return "pf-api.service.example";
		}

		@Override
		public String getRegionName() {
			return "jp";
		}

		@Override
		public String getAppId() {
			return "YOUR_APP_ID";
		}

		@Override
		public String getStoreId() {
			return "YOUR_STORE_ID";
		}
		
	}

	/**
	 * Standalone Kr settings with their own host for each getter, except login, which shares the
	 * game host.
	 */
	public static class ProductionKrConfig implements RegionData {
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
			return 0;
		}
		
		@Override
		public String getAvatarPackage() {
			return "";
		}
		
		@Override
		public String getApHost() {
			return "ap.portal.example";
		}
		
		@Override
		public String getGameHost() {
			return "k-ap.service.example";
		}
		
		@Override
		public String getLoginHost() {
			return "k-ap.service.example";
		}
		
		@Override
		public String getStoreHost() {
			return "k-store.service.example";
		}
		
		@Override
		public String getJacketHost() {
			return "k-jacket.service.example";
		}
		
		@Override
		public String getGHost() {
			return "k-g.service.example";
		}
		
		@Override
		public String getApiHost() {
			return "k-api.service.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "contact@service.example";
		}
		
		@Override
		public String getPaymentErrorUrl() {
			return "http://service.example/google-iab/1/paymenterror.html";
		}
		
		@Override
		public String getPfHost() {
			// Returns the literal not_support in place of a host name, as getPfApiHost does;
			// ProductionGgConfig does the same.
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

	/**
	 * Standalone Gg settings laid out like ProductionKrConfig, with both Pf getters also answering
	 * not_support.
	 */
	public static class ProductionGgConfig implements RegionData {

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
			return 0;
		}
		
		@Override
		public String getAvatarPackage() {
			return "";
		}
		
		@Override
		public String getApHost() {
			return "ap.portal.example";
		}
		
		@Override
		public String getGameHost() {
			return "g-ap.service.example";
		}
		
		@Override
		public String getLoginHost() {
			return "g-ap.service.example";
		}
		
		@Override
		public String getStoreHost() {
			return "g-store.service.example";
		}
		
		@Override
		public String getJacketHost() {
			return "g-jacket.service.example";
		}
		
		@Override
		public String getGHost() {
			return "g-g.service.example";
		}
		
		@Override
		public String getApiHost() {
			return "g-api.service.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "support-am@service.example";
		}
		
		@Override
		public String getPaymentErrorUrl() {
			return "http://service.example/google-iab/1/paymenterror.html";
		}
		
		@Override
		public String getPfHost() {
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

}
