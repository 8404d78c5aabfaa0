/*
 * Shows a list of the user and their devices, built from static state in YSApplication and, for a
 * main user, from the MyDevice rows of the "transferfiles-db" greenDAO database. The constructor
 * inflates the layout and loads the user data. setActivity then builds the list once, and
 * updateList rebuilds it later for a main user only. Both fill a list of YSUser entries with blank
 * YSUser objects between and after the real ones, and set it on a new DeviceAdapter.
 */
package com.norrezo.widget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;

import com.priterex.norrezo.adapters.DeviceAdapter;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.YSUser;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.MyDevice;
import com.norrezo.dao.MyDeviceDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.ListView;

public class MenuWidgetLayout extends FrameLayout {
	
	
	
	/**
	 * Its non-null value stops later setActivity calls from rebuilding, and updateList needs it
	 * for the context and the database helper.
	 */
	private org.holoeverywhere.app.Activity mActivity;
    
	private List<YSUser> deviceList;
    private List<YSUser> menuList;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase db;
    private MyDeviceDao mydeviceDao;
    private QueryBuilder<MyDevice> qb;
	private Comparator<YSUser> sortCompare;
	private ListView listView;
	private DeviceAdapter mAdapter;
	public MenuWidgetLayout(Context context) {
		this(context, null);
	}

	public MenuWidgetLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MenuWidgetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		addView(LayoutInflater.inflate(context, R.layout.widget_menu_layout, this, false));
		listView=(ListView)findViewById(R.id.listView);
		// Puts main users first: lhs main and rhs not returns -1, the reverse returns 1, and equal
		// flags return 0, so the stable sort keeps their relative order.
		sortCompare = new Comparator<YSUser>() {

		    public int compare(YSUser lhs, YSUser rhs) {
		        return lhs.isMain() == rhs.isMain() ? 0 : lhs.isMain() ? -1 : 1;
		    }
		};
		// Loads YSApplication.userData for setActivity to read; if it is still null there,
		// setActivity builds no list.
		YSApplication.initUserData();
	}
	public void setActivity(org.holoeverywhere.app.Activity activity)
	{
		// Once a non-null activity is stored, any later call is ignored.
		if(mActivity == null)
		{
			mActivity = activity;
			deviceList = new ArrayList<YSUser>();
	        menuList = new ArrayList<YSUser>();
	        
	        deviceList = new ArrayList<YSUser>();

	        if(YSApplication.userData != null)
	        {
		        // A non-main user gets a fixed six-row list with the user second among blanks;
		        // menuList is filled, but the adapter receives deviceList.
		        if(!YSApplication.userData.isMain())
		        {
		        	deviceList.add(new YSUser());
		        	deviceList.add(YSApplication.userData);
		        	deviceList.add(new YSUser());
		        	deviceList.add(new YSUser());
		        	deviceList.add(new YSUser());
		        	deviceList.add(new YSUser());
		        	
		        	menuList.add(new YSUser());
		        	
		        	mAdapter = new DeviceAdapter(mActivity,deviceList, YSApplication.userData.isMain());
		            listView.setAdapter(mAdapter);
		        }
		        else
		        {
		        	if(YSApplication.db == null)
		        		YSApplication.db = new DatabaseHandler(mActivity.getApplicationContext());
		        	// Opens the device database, reads every MyDevice row with an unfiltered
		        	// query, and closes the helper once the rows are in memory.
		        	DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mActivity, "transferfiles-db", null);
		            db = helper.getWritableDatabase();
		            daoMaster = new DaoMaster(db);
		            daoSession = daoMaster.newSession();
		            mydeviceDao = daoSession.getMyDeviceDao();
		            qb = mydeviceDao.queryBuilder();
		            List<MyDevice> listD = qb.list();
		            helper.close();
	
		            menuList.add(new YSUser());
		            menuList.add(YSApplication.userData);
		            
		            deviceList = new ArrayList<YSUser>();
		            for(int j = 0;j<listD.size();j++)
		            {
		            	MyDevice sdevice = listD.get(j);
		            	// Skips the row whose id matches this device, so the user is not added a
		            	// second time after the user entry.
		            	if(listD.get(j).getDeviceId().intValue() != YSApplication.userData.getDeviceId())
		            	{
		            		// Stored integer flags become booleans: 1 gives true and any other
		            		// value gives false; the seventh argument is an empty string.
		            		YSUser device = new YSUser(
		            				sdevice.getDeviceId().intValue(),
		            				sdevice.getUserID().intValue(),
		            				sdevice.getName(),
		            				sdevice.getModel(),
		            				sdevice.getSystemVersion(),
		            				sdevice.getToken(),
		            				"",
		            				(sdevice.getMain() == 1) ? true : false,
		            				(sdevice.getConfirmed() == 1) ? true : false,
		            				(sdevice.getType() == 1) ? true : false
		            			);
		            		deviceList.add(device);
		            	}
		            }
		            // Removes at most the first entry whose id equals the user's device id, then
		            // stops.
		            for(int k = 0;k<deviceList.size();k++)
	            	{
	            		if(deviceList.get(k).getDeviceId() == YSApplication.userData.getDeviceId())
	            		{
	            			deviceList.remove(k);
	            			break;
	            		}
	            	}
		            // A blank separator follows the user only when other devices exist. Example:
		            // with two other devices menuList is blank, user, blank, device, device, then
		            // five blanks, ten entries; with none it holds seven.
		            if(deviceList.size() > 0)
		            	menuList.add(new YSUser());
		            for(int i = 0;i<deviceList.size();i++)
		            {
		            	menuList.add(deviceList.get(i));
		            }
		            
		            menuList.add(new YSUser());
		            menuList.add(new YSUser());
		            menuList.add(new YSUser());
		            menuList.add(new YSUser());
		            menuList.add(new YSUser());
		            
		            // Sorts deviceList with main devices first; menuList already holds the entries
		            // in read order, so the adapter gets the database order.
		            Collections.sort(deviceList,sortCompare);
		            mAdapter = new DeviceAdapter(mActivity,menuList, YSApplication.userData.isMain());
		            listView.setAdapter(mAdapter);
		        }
	        }
		}
	}
	/**
	 * Rebuilds the list from the database. It must follow setActivity because it uses mActivity,
	 * and it rebuilds nothing unless the reloaded user data is a main user.
	 */
	public void updateList()
	{
		YSApplication.initUserData();
        if(YSApplication.userData != null && YSApplication.userData.isMain())
        {
        	if(YSApplication.db == null)
        		YSApplication.db = new DatabaseHandler(mActivity.getApplicationContext());
        	menuList = new ArrayList<YSUser>();
        	// A new helper and writable database are opened on every call and closed once read.
        	DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mActivity, "transferfiles-db", null);
            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
            mydeviceDao = daoSession.getMyDeviceDao();
            qb = mydeviceDao.queryBuilder();
            List<MyDevice> listD = qb.list();
            helper.close();

            deviceList = new ArrayList<YSUser>();
            for(int j = 0;j<listD.size();j++)
            {
            	MyDevice sdevice = listD.get(j);
            	// Same filter and field mapping as in setActivity, with no second removal pass
            	// after it.
            	if(listD.get(j).getDeviceId().intValue() != YSApplication.userData.getDeviceId())
            	{
            		YSUser device = new YSUser(
            				sdevice.getDeviceId().intValue(),
            				sdevice.getUserID().intValue(),
            				sdevice.getName(),
            				sdevice.getModel(),
            				sdevice.getSystemVersion(),
            				sdevice.getToken(),
            				"",
            				(sdevice.getMain() == 1) ? true : false,
            				(sdevice.getConfirmed() == 1) ? true : false,
            				(sdevice.getType() == 1) ? true : false
            			);
            		deviceList.add(device);
            	}
            }
            
            // Same layout as in setActivity: blank, user, a separator only if other devices exist,
            // the devices, then five trailing blanks.
            menuList.add(new YSUser());
            menuList.add(YSApplication.userData);
            if(deviceList.size() > 0)
            	menuList.add(new YSUser());
            
            for(int i = 0;i<deviceList.size();i++)
            {
            	menuList.add(deviceList.get(i));
            }
            
            menuList.add(new YSUser());
            menuList.add(new YSUser());
            menuList.add(new YSUser());
            menuList.add(new YSUser());
            menuList.add(new YSUser());
            
            Collections.sort(deviceList,sortCompare);
            
            // Each call creates and sets a new adapter rather than updating the current one.
            mAdapter = new DeviceAdapter(mActivity,menuList, YSApplication.userData.isMain());
            listView.setAdapter(mAdapter);
        }
	}

}
