/*
 * Holds the default ordering of check-in plugins, keyed by class names built from a prefix and an
 * optional package suffix, and lets stored or downloaded priorities replace those defaults. Each
 * instance registers itself in a static weak list, seeds its defaults in the constructor and then
 * applies any priorities already stored in the check-in database. updatePriorities stores new
 * content in the background and pushes the re-read map to every group still reachable. Names never
 * registered still count as plugins when they start with "CheckIn", and getPluginPriority gives
 * them a value based on their prefix.
 */
package com.jalvedex.checkin;

import android.os.AsyncTask;

import com.jalvedex.db.PPYCheckinDB;
import com.jalvedex.service.PPYPluginGroupManager;
import com.jalvedex.utils.WeakArrayList;

import java.util.Map;

public class PPYCheckinGroup extends PPYPluginGroupManager.PPYPluginGroup {
	/**
	 * The bases step down from here: MAX_PRIORITY is 33, the CN tiers are -467, -967, -1467 and
	 * -1967, EN_MAX_PRIORITY is -2467, and the EN tiers are -2967, -3467 and -3967, so each EN
	 * base is numerically lower than each CN base.
	 */
	public static final int CN_1STPARTY_ADVERT_PRIORITY_BASE = 133;
	private static final int MAX_PRIORITY = CN_1STPARTY_ADVERT_PRIORITY_BASE - 100;
	private static final int CN_1STPARTY_PRIORITY_BASE = MAX_PRIORITY - 500;
	private static final int CN_2NDPARTY_PRIORITY_BASE = CN_1STPARTY_PRIORITY_BASE - 500; // CN_APP_2ND
	private static final int CN_3RDPARTY_PRIORITY_BASE = CN_2NDPARTY_PRIORITY_BASE - 500; // CN_APP_3RD
	private static final int CN_NES_PRIORITY_BASE = CN_3RDPARTY_PRIORITY_BASE - 500; // nes
	private static final int EN_MAX_PRIORITY = MAX_PRIORITY - 2500;
	private static final int EN_1STPARTY_PRIORITY_BASE = EN_MAX_PRIORITY - 500;
	private static final int EN_2NDPARTY_PRIORITY_BASE = EN_1STPARTY_PRIORITY_BASE - 500; // EN_APP_2ND
	private static final int EN_3RDPARTY_PRIORITY_BASE = EN_2NDPARTY_PRIORITY_BASE - 500; // EN_APP_3RD

	/**
	 * A class name is one of these prefixes, optionally followed by "/" and a package name; the
	 * slash keeps "CheckInCN/..." apart from "CheckInCN2nd/..." and "CheckInCNAD/..." in
	 * getPluginPriority's prefix tests.
	 */
	public static final String CHECKIN_CN_PREFIX = "CheckInCN";
	public static final String CHECKIN_CN_2ND_PREFIX = "CheckInCN2nd";
	public static final String CHECKIN_CN_3RD_PREFIX = "CheckInCN3rd";
	public static final String CHECKIN_CN_NES_PREFIX = "CheckInCNNes";
	public static final String CHECKIN_EN_PREFIX = "CheckInEN";
	public static final String CHECKIN_EN_2ND_PREFIX = "CheckInEN2nd";
	public static final String CHECKIN_EN_3RD_PREFIX = "CheckInEN3rd";
	public static final String CHECKIN_CN1STPARTY_AD_PREFIX = "CheckInCNAD";

	/**
	 * Held weakly, so registration here does not keep a group alive; updatePriorities walks this
	 * list to refresh the groups still reachable.
	 */
	private static WeakArrayList<PPYCheckinGroup> instanceRefs = new WeakArrayList<PPYCheckinGroup>();

	public PPYCheckinGroup(String listenerClassName) {
		super(listenerClassName);
		// Registration comes first, so this instance is included in any later updatePriorities
		// run.
		instanceRefs.add(this);
		putPlugin(CHECKIN_CN1STPARTY_AD_PREFIX + "/com.jalvedex.pie2", CN_1STPARTY_ADVERT_PRIORITY_BASE - 50);

		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.pie", MAX_PRIORITY);
		// Each later entry takes one less than the one before it: the 12 entries in this run go
		// from -467 down to -478.
		int cnBase = CN_1STPARTY_PRIORITY_BASE;
		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.papayamarketfree", cnBase);
		putPlugin(CHECKIN_CN_PREFIX + "/com.telecom.papayamarketfree", --cnBase);
		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.papayamarketfarm", --cnBase);
		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.papayamarketfarm1", --cnBase);
		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.papayamarketPapafish", --cnBase);
		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.papayamarketLinlink", --cnBase);
		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.papayamarketSLinlink", --cnBase);
		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.papayamarketparadise", --cnBase);
		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.papayamarketLander1", --cnBase);
		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.papayamarketLander", --cnBase);
		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.papayamarketMahjang", --cnBase);
		putPlugin(CHECKIN_CN_PREFIX + "/com.jalvedex.papayamarketBobble_hd", --cnBase);
		// The bare prefixes act as catch-all entries: CheckInCN gets -567, below all its package
		// entries, while CheckInCN2nd gets -1467 and CheckInCN3rd gets -1967, each the base of a
		// later tier.
		putPlugin(CHECKIN_CN_PREFIX, CN_1STPARTY_PRIORITY_BASE - 100);
		putPlugin(CHECKIN_CN_2ND_PREFIX, CN_3RDPARTY_PRIORITY_BASE);
		putPlugin(CHECKIN_CN_3RD_PREFIX, CN_NES_PRIORITY_BASE);
		// nes plugins
		int nesBase = CN_NES_PRIORITY_BASE;
		// The 29 entries in this run count down from -1967 to -1995.
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.contra30life", nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.technos4in1", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.adventureisland3in1", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.supermario4in1", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.circuscharlie", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.finalfight", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.tankallin1", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.nekketsusoccerleague", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.contra3", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.rivercityransomjp", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.chipndale", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.nekketsusoccerleague3", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.supercontra", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.ninjagaiden2in1", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.salamander", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.jackal", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.tank", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.tenchiwokuarau", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.streetchallenge", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.advlnd2", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.supermario3", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.contra", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.soreyukedaiundoukai", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.chipndale2", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.dunkheroes", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.rikikunio", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.tomy", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.drangonball", --nesBase);
		putPlugin(CHECKIN_CN_NES_PREFIX + "/com.ggnes.captaintsubasa", --nesBase);
		// The bare NES prefix gets -2467, the same value as the EN pie entry registered next.
		putPlugin(CHECKIN_CN_NES_PREFIX, CN_NES_PRIORITY_BASE - 500);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.pieen", EN_MAX_PRIORITY);
		// The 20 entries in this run count down from -2967 to -2986.
		int enBase = EN_1STPARTY_PRIORITY_BASE;
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayafree3", enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaandroidfarm", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayafarm2012", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaandroidfarm_hd", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaFish_hd", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayapetparadise", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaFish", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaDiamond", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayafarm2011", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaandroidpet", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaandroidpark", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaBobble", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaBlackjack", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaandroidPoker", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaBobble_hd", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaChess", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaSLinlink_hd", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaFive", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaLinlink", --enBase);
		putPlugin(CHECKIN_EN_PREFIX + "/com.jalvedex.papayaOthello", --enBase);
		// Bare CheckInEN gets -3367, which is 100 above the EN second-party base and below all its
		// package entries; CheckInEN2nd gets -3967 and CheckInEN3rd gets -4467.
		putPlugin(CHECKIN_EN_PREFIX, EN_2NDPARTY_PRIORITY_BASE + 100);
		putPlugin(CHECKIN_EN_2ND_PREFIX, EN_3RDPARTY_PRIORITY_BASE);
		putPlugin(CHECKIN_EN_3RD_PREFIX, EN_3RDPARTY_PRIORITY_BASE - 500);
		// A null map leaves every default in place.
		Map<String, Integer> priorities = PPYCheckinDB.getDBInstance().getPriorities();
		if (priorities != null) {
			// stored priorities override the defaults above
			for (String className : priorities.keySet()) {
				insertOrUpdatePlugin(className, priorities.get(className));
			}
		}
	}

	@Override
	public boolean hasPlugin(String className) {
		// True for any name with the CheckIn prefix even if it was never registered, so such
		// plugins are accepted and get a prefix-based priority from getPluginPriority; null is
		// always false.
		return className != null && (super.hasPlugin(className) || className.startsWith("CheckIn"));
	}

	/**
	 * Does nothing on null content. Otherwise the database is updated and re-read on an AsyncTask
	 * worker thread, and each entry of the re-read map is inserted or updated in every group still
	 * held by instanceRefs; groups created later pick the stored values up in their own
	 * constructor.
	 */
	public static void updatePriorities(final String content) {
		if (content != null)
			new AsyncTask<Void, Integer, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					PPYCheckinDB.getDBInstance().updatePluginPriorities(content);
					Map<String, Integer> priorities = PPYCheckinDB.getDBInstance().getPriorities();
					if (priorities != null) {
						for (PPYCheckinGroup instance : instanceRefs) {
							// Entries whose group is no longer reachable are skipped.
							if (instance != null) {
								for (String className : priorities.keySet()) {
									instance.insertOrUpdatePlugin(className, priorities.get(className));
								}
							}
						}
					}
					return null;
				}
			}.execute();
	}

	@Override
	public int getPluginPriority(String className) {
		// A registered name keeps its stored priority; otherwise the first matching
		// prefix-with-slash decides, e.g. an unregistered "CheckInCN/x" gets -467 and
		// "CheckInEN2nd/x" gets -3467. CN second- and third-party names share -967, and a name
		// matching no prefix-with-slash falls to -4467.
		int priority = CN_2NDPARTY_PRIORITY_BASE;
		if (super.hasPlugin(className))
			priority = super.getPluginPriority(className);
		else if (className.startsWith(CHECKIN_CN1STPARTY_AD_PREFIX + "/"))
			priority = CN_1STPARTY_ADVERT_PRIORITY_BASE;
		else if (className.startsWith(CHECKIN_CN_PREFIX + "/"))
			priority = CN_1STPARTY_PRIORITY_BASE;
		else if (className.startsWith(CHECKIN_CN_2ND_PREFIX + "/") || className.startsWith(CHECKIN_CN_3RD_PREFIX + "/"))
			priority = CN_2NDPARTY_PRIORITY_BASE;
		else if (className.startsWith(CHECKIN_CN_NES_PREFIX + "/"))
			priority = CN_NES_PRIORITY_BASE;
		else if (className.startsWith(CHECKIN_EN_PREFIX + "/"))
			priority = EN_1STPARTY_PRIORITY_BASE;
		else if (className.startsWith(CHECKIN_EN_2ND_PREFIX + "/"))
			priority = EN_2NDPARTY_PRIORITY_BASE;
		else if (className.startsWith(CHECKIN_EN_3RD_PREFIX + "/"))
			priority = EN_3RDPARTY_PRIORITY_BASE;
		else
			priority = EN_3RDPARTY_PRIORITY_BASE - 500;
		return priority;
	}
}
