// Stand-in for the Cafe Bazaar in-app billing helper (which answers unpaid): an inventory that holds no purchase.
package util;

public class Inventory {
}
