/*
 * Declares the fixed catalogue of MyFlex products and capabilities as two trees, rooted at
 * PRODUCT_MY_FLEX and CAPABILITY_MY_FLEX. Each capability points at the product it belongs to and
 * carries a base status code, which MyFlexStatus adds to a local code from CoreCodes to build a
 * status code. The constants are static fields, so they are built once, in the order they appear,
 * when the class is first loaded.
 */
package com.zaldetia.myflex.core;

public final class MyFlex {

    /**
     * Node of the product tree; only this class can create instances, so the set of products is
     * exactly the one declared below.
     */
    public static final class Product {

        private final String      productId;
        private final String      productName;
        private final Product[]   subProducts;

        private Product(String productId, String productName, Product[] subProducts) {
            this.productId = productId;
            this.productName = productName;
            this.subProducts = subProducts;
        }

        public String getProductId() {
            return productId;
        }

        public String getProductName() {
            return productName;
        }

        /**
         * Returns the shared array itself, not a copy, so a caller writing into it changes the
         * constant for every user.
         */
        public Product[] getSubProducts() {
            return subProducts;
        }

        @Override
        public String toString() {
            return productId;
        }
    }

    /**
     * Node of the capability tree; unlike Product, its constructor is public, so other code can
     * define further capabilities.
     */
    public static final class Capability {

        private final String         capabilityId;
        private final String         capabilityName;
        private final Product        product;
        private final Capability[]   subCapabilities;
        /**
         * Added to a status's local code; the declared capabilities use multiples of 100, for
         * example 600 + 24 = 624 for CODE_ERROR_NATURES_ADD under CAPABILITY_CDB.
         */
        private final int            baseStatusCode;
        

        public Capability(String capabilityId, String capabilityName, Product product, Capability[] subCapabilities, int baseStatusCode) {
            this.capabilityId = capabilityId;
            this.capabilityName = capabilityName;
            this.product = product;
            this.subCapabilities = subCapabilities;
            this.baseStatusCode = baseStatusCode;
        }

        public int getBaseStatusCode() {
            return baseStatusCode;
        }


        public Product getProduct() {
            return product;
        }
        
        public String getCapabilityId() {
            return capabilityId;
        }

        public String getCapabilityName() {
            return capabilityName;
        }

        public Capability[] getSubCapabilities() {
            return subCapabilities;
        }
        
        @Override
        public String toString() {
            return capabilityId;
        }

    }

    /**
     * These shared empty arrays for leaf nodes must stay declared above the constants, because
     * static fields are initialised in text order and a later declaration would still be null when
     * the leaves are built.
     */
    private static final Capability[]   EMPTY_CAPABILITIES = new Capability[0];
    private static final Product[] EMPTY_PRODUCTS = new Product[0];
    
    private MyFlex() {
        super();
    }    
    
    public static final Product PRODUCT_COMMON = new Product("com.zaldetia.myflex.common", "MyFlex Common", EMPTY_PRODUCTS);
    public static final Product PRODUCT_LICENSE = new Product("com.zaldetia.myflex.license", "MyFlex License Management", EMPTY_PRODUCTS);
    public static final Product PRODUCT_FX2ANT = new Product("com.zaldetia.myflex.fx2ant", "Flex to Ant", EMPTY_PRODUCTS);
    public static final Product PRODUCT_FX2DOC = new Product("com.zaldetia.myflex.fx2doc", "Flex to Doc", EMPTY_PRODUCTS);
    public static final Product PRODUCT_LOG4FX = new Product("com.zaldetia.myflex.log4fx", "Logging for Flex", EMPTY_PRODUCTS);
    public static final Product PRODUCT_CDB = new Product("com.zaldetia.myflex.cdb", "Clear Data Builder", EMPTY_PRODUCTS);
    public static final Product PRODUCT_CBI = new Product("com.zaldetia.myflex.cbi", "Clear Business Intelligence", EMPTY_PRODUCTS);
    /**
     * Built after its seven sub-products for the same reason: a constant declared further down
     * would still be null here.
     */
    public static final Product PRODUCT_MY_FLEX = new Product("com.zaldetia.myflex", "MyFlex", new Product[]{PRODUCT_COMMON, PRODUCT_LICENSE, PRODUCT_FX2ANT, PRODUCT_FX2DOC, PRODUCT_LOG4FX, PRODUCT_CDB, PRODUCT_CBI});
    
    
    /**
     * MyFlexStatus falls back to this capability when given null; unlike the products, the
     * capability fields are not final.
     */
    public static Capability CAPABILITY_COMMON = new Capability("com.zaldetia.myflex.common", "MyFlex Common", PRODUCT_COMMON, EMPTY_CAPABILITIES, 100);
    public static Capability CAPABILITY_LICENSE = new Capability("com.zaldetia.myflex.license", "MyFlex License Management", PRODUCT_LICENSE, EMPTY_CAPABILITIES, 200);
    public static Capability CAPABILITY_FX2ANT = new Capability("com.zaldetia.myflex.fx2ant", "Flex2Ant", PRODUCT_FX2ANT, EMPTY_CAPABILITIES, 300);
    public static Capability CAPABILITY_FX2DOC = new Capability("com.zaldetia.myflex.fx2doc", "Flex2Doc", PRODUCT_FX2DOC, EMPTY_CAPABILITIES, 400);
    public static Capability CAPABILITY_LOG4FX = new Capability("com.zaldetia.myflex.log4fx", "Log4Fx", PRODUCT_LOG4FX, EMPTY_CAPABILITIES, 500);
    public static Capability CAPABILITY_CDB = new Capability("com.zaldetia.myflex.cdb", "Clear Data Builder", PRODUCT_CDB, EMPTY_CAPABILITIES, 600);
    /**
     * Both CBI capabilities share one product; the developer edition is nested under the server
     * edition and so has to be declared before it.
     */
    public static Capability CAPABILITY_CBI_DEV = new Capability("com.zaldetia.myflex.cbi.srv.dev", "ClearBi Developer Edition", PRODUCT_CBI, EMPTY_CAPABILITIES, 700);
    public static Capability CAPABILITY_CBI_SRV = new Capability("com.zaldetia.myflex.cbi.srv", "ClearBi Server Edition", PRODUCT_CBI, new Capability[]{CAPABILITY_CBI_DEV}, 800);
    /**
     * The root lists only the top-level capabilities; CAPABILITY_CBI_DEV is reachable only through
     * CAPABILITY_CBI_SRV.
     */
    public static Capability CAPABILITY_MY_FLEX = new Capability("com.zaldetia.myflex", "MyFlex", PRODUCT_MY_FLEX, new Capability[]{CAPABILITY_COMMON, CAPABILITY_LICENSE, CAPABILITY_FX2ANT, CAPABILITY_FX2DOC, CAPABILITY_LOG4FX, CAPABILITY_CDB, CAPABILITY_CBI_SRV}, 1000);                                                    
    
}
