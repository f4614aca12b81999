/*
 * Holds a fixed set of practice records as read-only lists in one singleton object: three stores,
 * eight products, per-store stock rows and shelf-check rows. The records link to each other only
 * through string keys. Each Stock and Check carries a productId equal to some Product.id and a
 * storeCode equal to some Store.code, so a consumer must join them by string equality. Nothing is
 * computed or changed here. Every value is a literal built when the object is first accessed, and
 * every id and code carries a tutorial marker.
 */
package com.bravilia.aa.nativeapp

/**
 * Фейковые данные для практики в обучении.
 */
object InstructionPracticeData {

    // ─── Магазины ───────────────────────────────────────────────────────────
    data class Store(
        val code: String,
        val title: String,
    )

    // ─── Товары ─────────────────────────────────────────────────────────────
    data class Product(
        val id: String,
        val name: String,
        val barcode: String,
        val sku: String,
        val category: String,
        val subgroup1: String,
        val subgroup2: String,
        val manager: String,
        val price: String,
        val quantity: Int,
        val minQuantity: Int,
        val unit: String = "шт",
    )

    // ─── Остатки в магазинах ────────────────────────────────────────────────
    data class Stock(
        val productId: String,
        val storeCode: String,
        val quantity: Double,
        val stockDays: Double,
        val ssr: Double,
        val salePrice: String,
        val markup: Double,
        /** Отчёты — строки вида "x/y" */
        val reports: List<String>,
    )

    // ─── Проверки полки ────────────────────────────────────────────────────
    data class Check(
        val id: String,
        val productId: String,
        val storeCode: String,
        val showcase: Int,
        val priceTag: Int,
        val availability: Int? = null,
        val requestQuantity: Long? = null,
        val checkedHoursAgo: Int? = null,
        val checkedByName: String? = null,
        val photoUrl: String? = null,
    )

    /**
     * These three codes are the only storeCode values that appear in stock and checks. Changing a
     * code here without changing those rows leaves their references pointing at no store.
     */
    val stores = listOf(
        Store("_TUTORIAL_1_", "ТЦ Центральный"),
        Store("_TUTORIAL_2_", "Мини-маркет Северный"),
        Store("_TUTORIAL_3_", "Супермаркет Южный"),
    )

    /**
     * Ids run from _tutorial_p1 to _tutorial_p8, with no duplicates. None of the eight products
     * passes unit, so all of them get the default. Product.quantity is its own literal, not a sum
     * of the Stock rows. For example, p2 has 3 here while its stock rows hold 3.0 and 15.0.
     * Comparing quantity with minQuantity, only p3 (12 against 8) is above its minimum, and p1,
     * p4, p6 and p8 are at 0. The price is stored as text with two decimals.
     */
    val products = listOf(
        Product(
            id = "_tutorial_p1",
            name = "Молоко 2.5% Простоквашино 930мл",
            barcode = "4600000000001",
            sku = "MLK-001",
            category = "Молочные продукты",
            subgroup1 = "Молоко",
            subgroup2 = "Молоко пастеризованное",
            manager = "Иванов А.С.",
            price = "89.90",
            quantity = 0,
            minQuantity = 5,
        ),
        Product(
            id = "_tutorial_p2",
            name = "Хлеб белый Нарезной 400г",
            barcode = "4600000000002",
            sku = "BRD-002",
            category = "Хлебобулочные изделия",
            subgroup1 = "Хлеб",
            subgroup2 = "Хлеб пшеничный",
            manager = "Петрова М.В.",
            price = "52.50",
            quantity = 3,
            minQuantity = 10,
        ),
        Product(
            id = "_tutorial_p3",
            name = "Сок яблочный Добрый 1л",
            barcode = "4600000000003",
            sku = "JCE-003",
            category = "Напитки",
            subgroup1 = "Соки",
            subgroup2 = "Соки фруктовые",
            manager = "Иванов А.С.",
            price = "119.00",
            quantity = 12,
            minQuantity = 8,
        ),
        Product(
            id = "_tutorial_p4",
            name = "Масло сливочное 82.5% 180г",
            barcode = "4600000000004",
            sku = "BTR-004",
            category = "Молочные продукты",
            subgroup1 = "Масло",
            subgroup2 = "Масло сливочное",
            manager = "Сидоров К.И.",
            price = "189.90",
            quantity = 0,
            minQuantity = 4,
        ),
        Product(
            id = "_tutorial_p5",
            name = "Сыр Российский 300г",
            barcode = "4600000000005",
            sku = "CHS-005",
            category = "Молочные продукты",
            subgroup1 = "Сыры",
            subgroup2 = "Сыры полутвёрдые",
            manager = "Петрова М.В.",
            price = "329.00",
            quantity = 2,
            minQuantity = 6,
        ),
        Product(
            id = "_tutorial_p6",
            name = "Колбаса Докторская 400г",
            barcode = "4600000000006",
            sku = "SSG-006",
            category = "Мясные изделия",
            subgroup1 = "Колбасы",
            subgroup2 = "Колбасы варёные",
            manager = "Сидоров К.И.",
            price = "249.90",
            quantity = 0,
            minQuantity = 5,
        ),
        Product(
            id = "_tutorial_p7",
            name = "Йогурт Данон клубника 120г",
            barcode = "4600000000007",
            sku = "YGR-007",
            category = "Молочные продукты",
            subgroup1 = "Йогурты",
            subgroup2 = "Йогурты питьевые",
            manager = "Иванов А.С.",
            price = "69.90",
            quantity = 1,
            minQuantity = 12,
        ),
        Product(
            id = "_tutorial_p8",
            name = "Вода Бонаква газ. 1.5л",
            barcode = "4600000000008",
            sku = "WTR-008",
            category = "Напитки",
            subgroup1 = "Вода",
            subgroup2 = "Вода газированная",
            manager = "Петрова М.В.",
            price = "49.90",
            quantity = 0,
            minQuantity = 20,
        ),
    )

    /**
     * The 15 rows use positional arguments in constructor order: productId, storeCode, quantity,
     * stockDays, ssr, salePrice, markup, reports. For example, the first row reads quantity 0.0,
     * stockDays 0.0, ssr 15.5, salePrice "89.90" and markup 25.0. No product-store pair appears
     * twice, and p7 has just one row. Every reports list holds exactly twelve "x/y" strings. Every
     * row with quantity 0.0 also has stockDays 0.0, and p7 at the second store shows the reverse
     * does not hold (1.0 with 0.0). For p1 to p5, salePrice at the first store equals
     * Product.price, while the other stores differ.
     */
    val stock = listOf(
        // p1: Молоко — есть в одном магазине
        Stock("_tutorial_p1", "_TUTORIAL_1_", 0.0, 0.0, 15.5, "89.90", 25.0,
            listOf("0/16", "3/15", "10/16", "12/15", "15/16", "14/15", "16/16", "13/15", "15/16", "14/15", "16/16", "15/15")),
        Stock("_tutorial_p1", "_TUTORIAL_3_", 5.0, 3.0, 18.2, "92.50", 28.0,
            listOf("2/18", "8/18", "15/18", "18/18", "17/18", "18/19", "16/18", "18/18", "17/18", "18/18", "18/19", "18/18")),

        // p2: Хлеб
        Stock("_tutorial_p2", "_TUTORIAL_1_", 3.0, 2.0, 8.2, "52.50", 30.0,
            listOf("2/8", "6/8", "8/8", "7/9", "8/8", "9/8", "8/8", "8/9", "7/8", "8/8", "9/8", "8/8")),
        Stock("_tutorial_p2", "_TUTORIAL_3_", 15.0, 10.0, 6.0, "54.90", 32.0,
            listOf("4/6", "6/6", "5/6", "6/6", "6/6", "6/7", "7/6", "6/6", "6/6", "6/6", "6/7", "6/6")),

        // p3: Сок
        Stock("_tutorial_p3", "_TUTORIAL_1_", 12.0, 7.0, 3.1, "119.00", 20.0,
            listOf("5/3", "3/3", "2/3", "3/3", "3/4", "4/3", "3/3", "3/3", "3/4", "4/3", "3/3", "3/3")),
        Stock("_tutorial_p3", "_TUTORIAL_2_", 0.0, 0.0, 5.4, "122.00", 22.0,
            listOf("0/5", "2/5", "4/5", "5/6", "5/5", "6/5", "5/5", "5/6", "5/5", "5/5", "6/5", "5/5")),

        // p4: Масло
        Stock("_tutorial_p4", "_TUTORIAL_1_", 0.0, 0.0, 12.0, "189.90", 35.0,
            listOf("0/12", "5/12", "12/12", "11/12", "12/12", "12/13", "13/12", "12/12", "11/12", "12/12", "13/12", "12/12")),
        Stock("_tutorial_p4", "_TUTORIAL_3_", 0.0, 0.0, 14.5, "194.90", 38.0,
            listOf("0/15", "4/14", "12/15", "14/14", "15/15", "14/14", "15/15", "14/14", "14/15", "15/14", "14/15", "14/14")),

        // p5: Сыр
        Stock("_tutorial_p5", "_TUTORIAL_1_", 2.0, 1.0, 6.7, "329.00", 40.0,
            listOf("1/7", "4/7", "7/7", "6/7", "7/7", "7/7", "6/7", "7/7", "7/8", "7/7", "7/7", "6/7")),
        Stock("_tutorial_p5", "_TUTORIAL_2_", 8.0, 5.0, 4.2, "335.00", 42.0,
            listOf("3/4", "4/4", "4/4", "4/5", "5/4", "4/4", "4/5", "4/4", "4/4", "5/4", "4/4", "4/5")),

        // p6: Колбаса
        Stock("_tutorial_p6", "_TUTORIAL_2_", 0.0, 0.0, 9.8, "259.90", 30.0,
            listOf("0/10", "3/10", "8/10", "10/10", "9/10", "10/10", "10/10", "9/10", "10/10", "10/11", "10/10", "10/10")),
        Stock("_tutorial_p6", "_TUTORIAL_3_", 3.0, 1.0, 7.2, "254.90", 28.0,
            listOf("2/7", "5/7", "7/7", "7/7", "6/7", "7/7", "7/8", "7/7", "7/7", "7/8", "7/7", "7/7")),

        // p7: Йогурт — мало
        Stock("_tutorial_p7", "_TUTORIAL_2_", 1.0, 0.0, 11.3, "72.90", 25.0,
            listOf("1/11", "5/11", "11/11", "10/12", "12/11", "11/11", "11/12", "11/11", "12/11", "11/11", "11/12", "11/11")),

        // p8: Вода — остаток только на Южном
        Stock("_tutorial_p8", "_TUTORIAL_2_", 0.0, 0.0, 7.6, "52.90", 18.0,
            listOf("0/8", "2/8", "6/8", "7/8", "8/8", "8/8", "7/8", "8/8", "8/8", "7/8", "8/8", "8/8")),
        Stock("_tutorial_p8", "_TUTORIAL_3_", 20.0, 15.0, 2.8, "51.90", 16.0,
            listOf("1/3", "3/3", "2/3", "3/3", "3/3", "3/3", "2/3", "3/3", "3/3", "3/3", "2/3", "3/3")),
    )

    /**
     * The ids _tutorial_ns1 to _tutorial_ns14 are unique. Each check names a product-store pair
     * that also has a Stock row, and the only stock pair without a check is p4 at the third store.
     * The short comment above each call gives showcase/priceTag, the fourth and fifth arguments.
     * Calls with just five arguments leave every optional field null. ns5 passes the optional
     * fields positionally: availability 0, requestQuantity 10L, checkedHoursAgo 3 and photoUrl
     * null. It is the only row with a requestQuantity. ns12 passes availability 1 positionally and
     * then named arguments in a different order, which Kotlin allows because the named ones come
     * after the positional ones. The photoUrl values are plain tokens rather than web addresses.
     */
    val checks = listOf(
        // ─── ТЦ Центральный ────────────────────────────────────────────────
        // p1: 0/0
        Check("_tutorial_ns1", "_tutorial_p1", "_TUTORIAL_1_", 0, 0),
        // p2: 1/1
        Check("_tutorial_ns2", "_tutorial_p2", "_TUTORIAL_1_", 1, 1,
            checkedHoursAgo = 3, checkedByName = "Иванов А.С.", photoUrl = "tutorial_photo_2"),
        // p3: 2/1
        Check("_tutorial_ns3", "_tutorial_p3", "_TUTORIAL_1_", 2, 1,
            checkedHoursAgo = 6, checkedByName = "Петрова М.В.", photoUrl = "tutorial_photo_3"),
        // p4: 0/0
        Check("_tutorial_ns4", "_tutorial_p4", "_TUTORIAL_1_", 0, 0),
        // p5: 0/0, запрошено 10
        Check("_tutorial_ns5", "_tutorial_p5", "_TUTORIAL_1_", 0, 0,
            0, 10L, 3, "Сидоров К.И.", null),
        // ─── Мини-маркет Северный ───────────────────────────────────────────
        // p3: 0/0
        Check("_tutorial_ns6", "_tutorial_p3", "_TUTORIAL_2_", 0, 0),
        // p5: 0/0
        Check("_tutorial_ns7", "_tutorial_p5", "_TUTORIAL_2_", 0, 0),
        // p6: 0/0
        Check("_tutorial_ns8", "_tutorial_p6", "_TUTORIAL_2_", 0, 0),
        // p7: 0/0
        Check("_tutorial_ns9", "_tutorial_p7", "_TUTORIAL_2_", 0, 0),
        // p8: 0/0
        Check("_tutorial_ns10", "_tutorial_p8", "_TUTORIAL_2_", 0, 0),
        // ─── Супермаркет Южный ──────────────────────────────────────────────
        // p1: 1/1
        Check("_tutorial_ns11", "_tutorial_p1", "_TUTORIAL_3_", 1, 1,
            checkedHoursAgo = 6, checkedByName = "Кузнецова Е.А.", photoUrl = "tutorial_photo_11"),
        // p2: 0/0
        Check("_tutorial_ns12", "_tutorial_p2", "_TUTORIAL_3_", 0, 0, 1,
            checkedByName = "Кузнецова Е.А.", checkedHoursAgo = 3),
        // p6: 3/1
        Check("_tutorial_ns13", "_tutorial_p6", "_TUTORIAL_3_", 3, 1,
            checkedHoursAgo = 3, checkedByName = "Морозов Д.В.", photoUrl = "tutorial_photo_13"),
        // p8: 0/0
        Check("_tutorial_ns14", "_tutorial_p8", "_TUTORIAL_3_", 0, 0),
    )
}
