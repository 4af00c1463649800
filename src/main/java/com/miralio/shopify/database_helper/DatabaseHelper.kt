/*
 * Keeps the bag, the wish list and the recent views in one SQLite file, sharing one insert, one
 * row mapper and one existence check across the three tables. Every public call opens the writable
 * database and closes it again through db, so no connection stays open between calls. Bag rows are
 * matched by variant_id and carry a running quantity; wish list and recent view rows are matched
 * by product_id.
 */
package com.miralio.shopify.database_helper

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.model.ProductOptionModel

/**
 * Local storage of the bag (one row per variant), the wish list and the recent views (one row
 * per product each). All three tables hold the same columns; the options go in as JSON.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "shopify.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The three tables get identical columns, so insert and list can serve all of them. list
        // reads columns by index, so this column order must match the indexes used there.
        for (table in arrayOf(CART, WISH_LIST, RECENT_VIEW)) {
            db.execSQL(
                "CREATE TABLE $table (variant_id TEXT, product_id TEXT, title TEXT, image TEXT, price TEXT," +
                    " compare_price TEXT, currency_code TEXT, quantity INTEGER, quantity_available INTEGER," +
                    " options TEXT, options_string TEXT, view_date TEXT, selected_variant_position INTEGER)"
            )
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Runs block on the database and closes it again, since callers make new helpers freely. */
    private fun <T> db(block: (SQLiteDatabase) -> T): T = writableDatabase.use(block)

    private fun insert(table: String, model: ProductDetailModel) {
        val values = ContentValues()
        values.put("variant_id", model.variantId)
        values.put("product_id", model.productId)
        values.put("title", model.title)
        values.put("image", model.image)
        values.put("price", model.price)
        values.put("compare_price", model.comparePrice)
        values.put("currency_code", model.currencyCode)
        // quantity is text on the model and is stored as a number: "3" stores 3, while a missing
        // or non-numeric value such as "abc" stores 1.
        values.put("quantity", model.quantity?.toIntOrNull() ?: 1)
        values.put("quantity_available", model.quantityAvailable)
        // A null options list is stored as the JSON text null, which Gson reads back as null in
        // list.
        values.put("options", Gson().toJson(model.options))
        values.put("options_string", model.optionsString)
        values.put("view_date", model.viewDate)
        values.put("selected_variant_position", model.selectedVariantPosition)
        db { it.insert(table, null, values) }
    }

    private fun list(table: String, orderBy: String?, limit: String?): ArrayList<ProductDetailModel> = db { db ->
        val list = ArrayList<ProductDetailModel>()
        // The TypeToken keeps the element type, so Gson rebuilds ProductOptionModel objects rather
        // than maps. The query selects every column in table order, which the indexes below rely
        // on.
        val optionType = object : TypeToken<ArrayList<ProductOptionModel>>() {}.type
        db.query(table, null, null, null, null, null, orderBy, limit).use { c: Cursor ->
            while (c.moveToNext()) {
                val model = ProductDetailModel()
                model.variantId = c.getString(0)
                model.productId = c.getString(1)
                model.title = c.getString(2)
                model.image = c.getString(3)
                model.price = c.getString(4)
                model.comparePrice = c.getString(5)
                model.currencyCode = c.getString(6)
                model.quantity = c.getInt(7).toString()
                model.quantityAvailable = c.getInt(8)
                model.options = Gson().fromJson(c.getString(9), optionType)
                model.optionsString = c.getString(10)
                model.viewDate = c.getString(11)
                model.selectedVariantPosition = c.getInt(12)
                list.add(model)
            }
        }
        list
    }

    private fun exists(table: String, column: String, value: String): Boolean =
        db { DatabaseUtils.queryNumEntries(it, table, "$column = ?", arrayOf(value)) } > 0

    // Bag
    fun cartDataInsertOrUpdate(model: ProductDetailModel) {
        // If the bag already has a row for this variant, that row only gains one unit, whatever
        // quantity the model carries. Otherwise, or when variantId is null, a new row is inserted.
        if (model.variantId != null && exists(CART, "variant_id", model.variantId!!)) {
            updateQuantity(model, true)
        } else {
            insert(CART, model)
        }
    }

    fun updateQuantity(model: ProductDetailModel, isAdd: Boolean) {
        db {
            // The count is changed in SQL, so it is adjusted without being read first. Decreasing
            // from 1 stores 0, and removing the row is left to deleteCart.
            it.execSQL(
                "UPDATE $CART SET quantity = quantity + ? WHERE variant_id = ?",
                arrayOf<Any?>(if (isAdd) 1 else -1, model.variantId)
            )
        }
    }

    fun deleteCart(variantId: String) {
        db { it.delete(CART, "variant_id = ?", arrayOf(variantId)) }
    }

    fun getCartList(): ArrayList<ProductDetailModel> = list(CART, null, null)

    /**
     * TOTAL yields 0.0 for an empty bag rather than NULL, and CAST turns a non-numeric price into
     * 0. For example, "10.5" × 2 plus "3" × 1 gives 24.0.
     */
    fun getTotalBagPrice(): Double = db { db ->
        db.rawQuery("SELECT TOTAL(CAST(price AS REAL) * quantity) FROM $CART", null).use {
            if (it.moveToFirst()) it.getDouble(0) else 0.0
        }
    }

    // Wish list
    fun isWishList(productId: String): Boolean = exists(WISH_LIST, "product_id", productId)

    fun insertWishListData(model: ProductDetailModel) {
        insert(WISH_LIST, model)
    }

    fun deleteWishList(productId: String) {
        db { it.delete(WISH_LIST, "product_id = ?", arrayOf(productId)) }
    }

    fun getWishList(): ArrayList<ProductDetailModel> = list(WISH_LIST, null, null)

    fun getWishListCount(): Long = db { DatabaseUtils.queryNumEntries(it, WISH_LIST) }

    // Recent views, newest first
    fun isAlreadyInRecentList(productId: String): Boolean = exists(RECENT_VIEW, "product_id", productId)

    fun insertRecentViewData(model: ProductDetailModel) {
        insert(RECENT_VIEW, model)
    }

    fun updateRecentViewDate(productId: String, viewDate: String) {
        val values = ContentValues()
        values.put("view_date", viewDate)
        // This updates every recent view row of the product, which moves a revisited product back
        // to the top of getRecentView.
        db { it.update(RECENT_VIEW, values, "product_id = ?", arrayOf(productId)) }
    }

    /**
     * The limit uses SQLite's "offset,count" form: offset 10 and limit 5 give "10,5", which
     * returns the 11th to 15th newest rows. view_date is compared as text, so newest-first holds
     * only as far as the stored strings sort that way.
     */
    fun getRecentView(limit: Int): ArrayList<ProductDetailModel> = getRecentView(null, limit)

    /** offset: how many of the newest to skip (null: none). */
    fun getRecentView(offset: Int?, limit: Int): ArrayList<ProductDetailModel> =
        list(RECENT_VIEW, "view_date DESC", "${offset ?: 0},$limit")

    /** Empties the bag, the wish list and the recent views (their prices are in the old currency). */
    fun deleteDatabase() {
        // Only rows are deleted; the tables stay in place.
        db { db -> arrayOf(CART, WISH_LIST, RECENT_VIEW).forEach { db.delete(it, null, null) } }
    }

    companion object {
        private const val CART = "cart"
        private const val WISH_LIST = "wish_list"
        private const val RECENT_VIEW = "recent_view"
    }
}
