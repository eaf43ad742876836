/*
 * Maps lowercase product keys to constants. fromValue matches without regard to case, so "VESDK"
 * gives VESDK, while null or unknown input gives null.
 */
package ly.img.android;

public enum Product {
    PESDK("pesdk"),
    VESDK("vesdk");

    String value;

    Product(String value) {
        this.value = value;
    }

    public static Product fromValue(String input) {
        if (input != null) {
            input = input.toLowerCase();
        }
        for (Product product : Product.values()) {
            if (product.value.equals(input)) {
                return product;
            }
        }
        return null;
    }
}
