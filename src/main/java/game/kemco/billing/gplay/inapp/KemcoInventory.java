/*
 * Parses the item-list answer into an ordered map from item code to points; the pay field is not
 * kept, and only entries with exactly three fields count.
 */
package game.kemco.billing.gplay.inapp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The item-list server's answer ("code=pay=point,code=pay=point,..."): an item with points above 0
 * is consumable, the others are unlocked once.
 */
public class KemcoInventory {

	private final Map<String, Integer> points = new LinkedHashMap<String, Integer>();

	public KemcoInventory(String answer) {
		// "coin100=120=100,stage2=240=0" gives coin100 with 100 points, so consumable, and stage2
		// with 0, unlocked once; a repeated code keeps its last points, and a non-numeric points
		// field makes parseInt throw.
		for (String item : answer.split(",", 0)) {
			String[] dat = item.split("=", 0);
			if (dat.length == 3)
				points.put(dat[0], Integer.parseInt(dat[2]));
		}
	}

	public boolean isEmpty() {
		return points.isEmpty();
	}

	public boolean exists(String sku) {
		return points.containsKey(sku);
	}

	public boolean isConsumable(String sku) {
		return getConsumablePoint(sku) > 0;
	}

	/**
	 * An unknown code gives 0, so it is never consumable.
	 */
	public int getConsumablePoint(String sku) {
		Integer point = points.get(sku);
		return point == null ? 0 : point;
	}

	/**
	 * The LinkedHashMap keeps the order of the answer.
	 */
	public List<String> getConsumableItems() {
		List<String> items = new ArrayList<String>();
		for (String sku : points.keySet())
			if (isConsumable(sku))
				items.add(sku);
		return items;
	}

	public List<String> getAllItems() {
		return new ArrayList<String>(points.keySet());
	}
}
