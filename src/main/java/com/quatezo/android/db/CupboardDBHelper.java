/*
 * Opens the app's one SQLite database and maps the model classes to tables through Cupboard. The
 * static block configures Cupboard with annotation support and registers each entity class when
 * the class is first loaded. Loading happens before any instance exists, so onCreate and onUpgrade
 * see the full set of registered types. getConnection lazily builds one helper and caches its
 * writable database for the life of the process.
 */
package com.quatezo.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.CategoryProductCount;
import com.quatezo.android.models.pojos.ClosureException;
import com.quatezo.android.models.pojos.ConceptDetail;
import com.quatezo.android.models.pojos.FuelPrices;
import com.quatezo.android.models.pojos.OpeningException;
import com.quatezo.android.models.pojos.Page;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ScanResult;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.models.pojos.Zone;

import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

public class CupboardDBHelper extends SQLiteOpenHelper {

    // Sqlite private static reference to the connection.
    private static SQLiteDatabase database = null;

    // Application DB name & revision
    private static final String DATABASE_NAME = "ELeclerc.db";
    /**
     * Raising this number is what makes onUpgrade run against an existing database file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Definition of entities
     */
    static {
        // The annotation-aware instance must be installed before the register calls, since they
        // all go through CupboardFactory.cupboard().
        CupboardFactory.setCupboard(new CupboardBuilder().useAnnotations().build());

        CupboardFactory.cupboard().register(ClosureException.class);
        CupboardFactory.cupboard().register(OpeningException.class);
        CupboardFactory.cupboard().register(ConceptDetail.class);

        // Catalog
        CupboardFactory.cupboard().register(Catalog.class);
        CupboardFactory.cupboard().register(Page.class);
        CupboardFactory.cupboard().register(Zone.class);
        CupboardFactory.cupboard().register(Product.class);
        CupboardFactory.cupboard().register(CategoryProductCount.class);

        CupboardFactory.cupboard().register(FuelPrices.class);

        CupboardFactory.cupboard().register(ShoppingProduct.class);
        CupboardFactory.cupboard().register(Shop.class);
        CupboardFactory.cupboard().register(ScanResult.class);
        CupboardFactory.cupboard().register(EulerianProperties.class);
    }

    /**
     * Retrieves a connection on the
     * database.
     *
     * @param context The context of the application.
     * @return the database connection.
     */
    public static synchronized SQLiteDatabase getConnection(Context context) {
        // Synchronized so that two threads calling this at first use cannot open two connections.
        // The application context keeps the cached helper from holding a short-lived context.
        if (database == null) {
            database = new CupboardDBHelper(context.getApplicationContext()).getWritableDatabase();
        }

        return database;
    }

    public CupboardDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, creating a table for each class
        // registered above.
        CupboardFactory.cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called when DATABASE_VERSION is higher than the stored version, bringing the tables for
        // the registered classes up to date.
        CupboardFactory.cupboard().withDatabase(db).upgradeTables();
    }
}
