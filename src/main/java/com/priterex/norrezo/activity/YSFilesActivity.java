/*
 * Browses folders on external storage in two views, a sticky-header list driven by FilesAdapter
 * and a grid driven by the inner MyAdapter, and opens, cuts, pastes, renames and deletes files. A
 * reload after navigation or a file operation follows one path: a fresh shareappList is filled by
 * a getSDFiles variant, sorted by name, then folders first, then newest first inside NorreZo
 * paths, and both adapters are rebuilt over it. currentPath and the lastPath stack carry
 * navigation between item clicks, Back and the storage spinner. Selection is kept as
 * YSApplication.db rows, which the grid checkboxes add and remove. Cut copies the rows with an
 * empty link into markedPasteList for paste, and DeleteAsyncTask gathers the same rows itself.
 */
package com.priterex.norrezo.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priterex.norrezo.adapters.FilesAdapter;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.StorageUtils;
import com.priterex.norrezo.utils.YooFilesUtils;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.SAFile;
import com.norrezo.widget.EllipsizingTextView;
import com.norrezo.widget.TypefaceSpan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements three listeners: item clicks from both the list and the grid, view clicks from the
 * action bar buttons, and item selection from the storage spinner, whose callback type comes from
 * the holoeverywhere AdapterView.
 */
@SuppressLint("DefaultLocale")
public class YSFilesActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, org.holoeverywhere.widget.AdapterView.OnItemSelectedListener
{
	/**
	 * Intent extra read in onCreate to pick the title and the first listing; the position
	 * parameters of onItemClick and onItemSelected shadow this field, so inside them the name
	 * means the clicked row or the spinner entry.
	 */
	private int position;
	private Context mContext;

	private EditText nameEdit;
	private EditText extensionEdit;
	private StickyListHeadersListView mList;
	private FilesAdapter mAdapter;

	private GridView gv;
	private MyAdapter mGridAdapter;

	private Button editButton;
	/**
	 * True while files can be ticked: the adapters are then built with the edit flag and the four
	 * menu items are enabled with icons. The select button toggles it and a card switch resets it.
	 */
	private boolean inEditMode;

	/**
	 * Set from the inflated menu in onCreateOptionsMenu and null before it; onItemClick,
	 * onBackPressed, onClick and onItemSelected call methods on them.
	 */
	private MenuItem cutItem;
	private MenuItem pasteItem;
	private MenuItem renameItem;
	private MenuItem deleteItem;

	/**
	 * Folder shown by both adapters. It can carry a trailing slash when set in onCreate or
	 * onItemSelected; each getSDFiles variant rewrites it through File.getPath, which drops that
	 * slash.
	 */
	private String currentPath;
	/**
	 * Navigation history used as a stack: entering a folder pushes the folder being left, and ".."
	 * or Back takes the last entry as the new currentPath.
	 */
	private ArrayList<String> lastPath;

	private PopupMenu popupMenu;
	
	/**
	 * 0 shows the list layout and 1 the icon layout. The layout menu items store it as the
	 * "files_layout_type" preference, and onResume reads it back.
	 */
	private int currentLayoutType;
	/**
	 * Item ids of the three entries added to popupMenu in onCreate.
	 */
	private static final int ONE = 1;
	private static final int TWO = 2;
	private static final int THREE = 3;
	
	private RelativeLayout listLayoutView;
	private RelativeLayout iconLayoutView;
	private TextView gridPositionText;
	
	private RelativeLayout relLay;
	
	/**
	 * Made visible by DeleteAsyncTask before its background work and hidden again when the task
	 * finishes.
	 */
	private RelativeLayout progressLayout;
	
	private Spinner spinner;
	private Button btnSDCard;
	/**
	 * Storage roots from StorageUtils, in the order addItemsOnSpinner lists them, so a spinner
	 * position is also an index here. cardPosition picks the root that onBackPressed treats as the
	 * place to finish.
	 */
	private List<StorageUtils.StorageInfo> storageInfo;
	/**
	 * Files ticked in the grid while the current folder is shown; rename needs exactly one entry.
	 * Folder changes and card switches replace it with an empty list, while the database rows
	 * stay.
	 */
	public static List<SAFile> pathSelectedFiles;
	private int cardPosition;
	
	/**
	 * Entries of currentPath in display order. Reloads assign a new list instead of clearing this
	 * one, because MyAdapter keeps the list that existed when it was built.
	 */
	private ArrayList<SAFile> shareappList;
	
	/**
	 * The first onItemSelected call is ignored through this flag, so the spinner's initial
	 * selection does not replace the listing built in onCreate.
	 */
	private boolean firstSet;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files);
		// Kept for the dialogs, the media scanner and MyAdapter's thumbnail queries, which run
		// inside inner classes where this means another object.
		mContext = this;
		
		firstSet = true;
		
		// Read before addItemsOnSpinner, which builds the spinner entries from it, and before the
		// starting folder is chosen below.
		storageInfo = StorageUtils.getStorageList();
		
		pathSelectedFiles = new ArrayList<SAFile>();
		
		// show the custom action bar view
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.ys_files_color));
		getSupportActionBar().setSplitBackgroundDrawable(getResources().getDrawable(R.color.ys_files_color));

		inEditMode = false;

		// On API 11 and later the platform action bar gets the same split background as the
		// support one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			getActionBar().setSplitBackgroundDrawable(getResources().getDrawable(R.color.ys_files_color));
		}

		// The custom action bar view holds the title, the select button, the storage spinner and
		// its button; it is installed with setCustomView once its listeners are set.
		View viewAb = getLayoutInflater().inflate(R.layout.ab_files);
		TextView titleText = (TextView) viewAb.findViewById(R.id.titleText);
		titleText.setTypeface(YSApplication.fontHelvetica);
		
		relLay = (RelativeLayout) viewAb.findViewById(R.id.mainLayout);
		
		editButton = (Button) viewAb.findViewById(R.id.selectButton);

		spinner = (Spinner) viewAb.findViewById(R.id.cardSpinner);
		btnSDCard = (Button) viewAb.findViewById(R.id.sdcardButton);
	    btnSDCard.setOnClickListener(this);
		
		// Needs spinner and storageInfo set first. The selection listener is attached only at the
		// end of onCreate.
		addItemsOnSpinner();
		
		gv = (GridView) findViewById(R.id.gridview);

		listLayoutView = (RelativeLayout) findViewById(R.id.firstLayout);
		iconLayoutView = (RelativeLayout) findViewById(R.id.secondLayout);

		gridPositionText = (TextView) findViewById(R.id.text1);

		progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);

		// The cut and rename lists restart empty each time the activity is created, so a pending
		// cut does not carry over into a new instance.
		YSApplication.markedPasteList = new ArrayList<SAFile>();
		YSApplication.markedRenameList = new ArrayList<SAFile>();

		gv.setOnItemClickListener(this);
		
		relLay.setOnClickListener(this);
		
		editButton.setOnClickListener(this);

		gridPositionText.setTypeface(YSApplication.fontHelvetica);

		getSupportActionBar().setCustomView(viewAb);

		lastPath = new ArrayList<String>();

		// Example: with a first root of "/storage/sdcard0", currentPath becomes
		// "/storage/sdcard0/NorreZo/" and the history holds "/storage/sdcard0", so leaving NorreZo
		// returns to the card root. Without any root, primary external storage plays the same
		// role.
		if(storageInfo.size() > 0)
		{
			cardPosition = 0;
			currentPath = storageInfo.get(cardPosition).path + "/NorreZo/";
			lastPath.add(storageInfo.get(cardPosition).path);
		}
		else
		{
			currentPath = Environment.getExternalStorageDirectory().getPath() + "/NorreZo/";
			lastPath.add(Environment.getExternalStorageDirectory().getPath());
		}

		// position chooses what is listed. Both 0 and 1 list the NorreZo folder on primary
		// external storage; 2 only sets a title and loads nothing.
		position = getIntent().getIntExtra("position", 0);

		// Each case sets the whole title in Helvetica through a TypefaceSpan; any other value
		// keeps the default title.
		switch(position)
		{
			case 0:
				SpannableString s = new SpannableString(getString(R.string.local_files));
			    s.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, s.length(),
			            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    setTitle(s);
				break;
			case 1:
				SpannableString s1 = new SpannableString(getString(R.string.shareapp_files));
			    s1.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, s1.length(),
			            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    setTitle(s1);
				break;
			case 2:
				SpannableString s2 = new SpannableString(getString(R.string.dropbox_files));
			    s2.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, s2.length(),
			            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    setTitle(s2);
				break;
		}

		// Anchored to R.id.anchor; its three items carry the ids ONE to THREE.
		popupMenu = new PopupMenu(this, findViewById(R.id.anchor));
		popupMenu.getMenu().add(0, ONE, 0, "Item 1");
		popupMenu.getMenu().add(0, TWO, 0, "Item 2");
		popupMenu.getMenu().add(0, THREE, 0, "Item 3");

		mList = (StickyListHeadersListView) findViewById(R.id.list);
		mList.setFastScrollEnabled(true);
		// Row clicks go to onItemClick, which the grid shares, so both views navigate and open
		// files the same way.
		mList.setOnItemClickListener(this);
		mList.setClickable(false);
		
		switch(position)
		{
			case 0:
				shareappList = new ArrayList<SAFile>();
				// getSDFiles() also resets currentPath to the primary storage NorreZo folder,
				// without the trailing slash.
				getSDFiles(); 
				// Collections.sort is stable. Sorting by name first and then by folder-first
				// leaves folders ahead of files, each group in name order. When the path contains
				// "NorreZo", the date sort then reorders everything newest first, and only entries
				// with equal timestamps keep the earlier order.
				Collections.sort(shareappList, new CustomComparatorOne());
				Collections.sort(shareappList, new CustomComparatorTwo());
				
				if(currentPath.contains("NorreZo"))
				{
					Collections.sort(shareappList, new CustomComparatorDate());
				}
		
				// The adapters are built after sorting: MyAdapter takes the activity's
				// shareappList as it stands when constructed and sets the grid's path label, and
				// FilesAdapter receives the same list.
				mAdapter = new FilesAdapter(this, shareappList, false, currentPath);
				
				mGridAdapter = new MyAdapter(false, currentPath);
				gv.setAdapter(mGridAdapter);
				break;
			// getAppFiles lists the same primary-storage NorreZo folder as getSDFiles(), so cases
			// 0 and 1 differ only in their titles.
			case 1:
				shareappList = new ArrayList<SAFile>();
				getAppFiles(); 
				Collections.sort(shareappList, new CustomComparatorOne());
				Collections.sort(shareappList, new CustomComparatorTwo());
				
				if(currentPath.contains("NorreZo"))
				{
					Collections.sort(shareappList, new CustomComparatorDate());
				}
		
				mAdapter = new FilesAdapter(this, shareappList, false, currentPath);
				
				mGridAdapter = new MyAdapter(false, currentPath);
				gv.setAdapter(mGridAdapter);
				break;
			// Only an empty list is made. mAdapter keeps its initial null, which setAdapter below
			// receives, and the grid gets no adapter.
			case 2:
				shareappList = new ArrayList<SAFile>();
				
				break;
		}
		
		mList.setAdapter(mAdapter);
		
		// Attached last, once shareappList and the adapters exist; firstSet absorbs the first
		// callback.
		spinner.setOnItemSelectedListener(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		try
		{
			// A missing or non-numeric preference lands in the catch and selects the list. Any
			// number other than 0 or 1 matches no case and leaves both layouts' visibility as it
			// was.
			currentLayoutType = Integer.parseInt(YSApplication.LoadPreferences("files_layout_type")); // 0->list, 1->icons
		}
		catch(Exception e)
		{
			currentLayoutType = 0;
		}
		
		switch(currentLayoutType)
		{
			case 0:
				listLayoutView.setVisibility(View.VISIBLE);
				iconLayoutView.setVisibility(View.GONE);
			break;
			
			case 1:
				listLayoutView.setVisibility(View.GONE);
				iconLayoutView.setVisibility(View.VISIBLE);	
			break;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	public void addItemsOnSpinner() 
	{
		// One entry per storage root, in storageInfo order, showing that root's path.
		List<String> list = new ArrayList<String>();
		
		for (int i = 0; i < storageInfo.size(); i++)
		{
			list.add(storageInfo.get(i).path);
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,  R.layout.spinner_layout, list);

		dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		
		spinner.setAdapter(dataAdapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Called by both the list and the grid, with position used as an index into shareappList.
		YSApplication.logmsg("ItemClick", "" + position + " ");

		if(shareappList.get(position).isFolder()) // directory
		{
			// Outside edit mode the four menu items are cleared and disabled again before the
			// folder changes.
			if(!inEditMode)
			{
				cutItem.setIcon(0);
				pasteItem.setIcon(0);
				renameItem.setIcon(0);
				deleteItem.setIcon(0);

				cutItem.setEnabled(false);
				pasteItem.setEnabled(false);
				renameItem.setEnabled(false);
				deleteItem.setEnabled(false);
			}
			
			// Only row 0 is tested for a ".." parent entry; an ordinary folder in row 0 is entered
			// like any folder further down.
			if(position == 0)
			{
				if(shareappList.get(0).getFileName().equals(".."))
				{
					// The last history entry becomes the current folder, and that path string is
					// then removed from the history. With no history left, ".." acts as Back at a root.
					if(lastPath.isEmpty())
					{
						onBackPressed();
						return;
					}
					currentPath = lastPath.get(lastPath.size() - 1);
					lastPath.remove(currentPath);
					
					pathSelectedFiles = new ArrayList<SAFile>();
					shareappList = new ArrayList<SAFile>();
					
					getSDFiles(currentPath);
					
					Collections.sort(shareappList, new CustomComparatorOne());
					Collections.sort(shareappList, new CustomComparatorTwo());

					if(currentPath.contains("NorreZo"))
					{
						Collections.sort(shareappList, new CustomComparatorDate());
					}
	
					// The adapters are rebuilt with the current inEditMode, so edit mode carries
					// over into the folder now shown.
					mAdapter = new FilesAdapter(this, shareappList, inEditMode, currentPath);
					mList.setAdapter(mAdapter);

					mGridAdapter = new MyAdapter(inEditMode, currentPath);
					gv.setAdapter(mGridAdapter);
				}
				else
				{
					// Entering a folder pushes the folder being left. Example: in "/sd/NorreZo",
					// tapping "Docs" pushes "/sd/NorreZo" and lists "/sd/NorreZo/Docs".
					lastPath.add(currentPath);
					
					pathSelectedFiles = new ArrayList<SAFile>();
					
					// The target path is read before shareappList is replaced, because the clicked
					// entry exists only in the old list.
					currentPath = shareappList.get(position).getPath();
					shareappList = new ArrayList<SAFile>();
					
					getSDFiles(currentPath);
					
					Collections.sort(shareappList, new CustomComparatorOne());
					Collections.sort(shareappList, new CustomComparatorTwo());

					if(currentPath.contains("NorreZo"))
					{
						Collections.sort(shareappList, new CustomComparatorDate());
					}
	
					mAdapter = new FilesAdapter(this, shareappList, inEditMode, currentPath);
					mList.setAdapter(mAdapter);

					mGridAdapter = new MyAdapter(inEditMode, currentPath);
					gv.setAdapter(mGridAdapter);
				}
			}
			else
			{
				lastPath.add(currentPath);
				
				pathSelectedFiles = new ArrayList<SAFile>();
				
				currentPath = shareappList.get(position).getPath();
				shareappList = new ArrayList<SAFile>();
				
				getSDFiles(currentPath);
				
				Collections.sort(shareappList, new CustomComparatorOne());
				Collections.sort(shareappList, new CustomComparatorTwo());

				if(currentPath.contains("NorreZo"))
				{
					Collections.sort(shareappList, new CustomComparatorDate());
				}

				mAdapter = new FilesAdapter(this, shareappList, inEditMode, currentPath);
				mList.setAdapter(mAdapter);

				mGridAdapter = new MyAdapter(inEditMode, currentPath);
				gv.setAdapter(mGridAdapter);
			}
		}
		else // file
		{
			Intent intent = new Intent(); 
		    intent.setAction(Intent.ACTION_VIEW);
		    
		    String mimeType = YooFilesUtils.getFileMime(shareappList.get(position).getPath());
		    
		    if(mimeType == null)
		    {
			    try
			    {
				    intent.setDataAndType(Uri.fromFile(new File(shareappList.get(position).getPath())),"application/*");
				    startActivityForResult(intent, 10);
			    }
			    catch(Exception e)
			    {
					Toast.makeText(this, "No application found to open the file!", Toast.LENGTH_LONG).show();
			    }
		    }
		    else
		    {
		    	// Image files open in YSPreviewActivity inside the app rather than through an
		    	// external viewer.
		    	if(mimeType.contains("image"))
		    	{
		    		// Gathers each image file of the current listing into YSApplication.photoList
		    		// in display order and records the clicked file's index there. Example: rows
		    		// [folder, a.txt, b.jpg, c.png] with c.png tapped give photoList [b.jpg,
		    		// c.png] and load_position 1.
		    		int currentPosition = 0;
		    		
		    		YSApplication.photoList = new ArrayList<String>();
			    	
			    	for(int i = 0; i < shareappList.size(); i++)
			    	{
		    			if(!shareappList.get(i).isFolder())
				    	{
			    			String mimeTypeSearch = YooFilesUtils.getFileMime(shareappList.get(i).getPath());
			    	    	if(mimeTypeSearch != null && mimeTypeSearch.contains("image"))
			    	    	{
			    	    		YSApplication.photoList.add(shareappList.get(i).getPath());
			    	    		
			    	    		if(shareappList.get(position).getPath().equals(shareappList.get(i).getPath()))
			    	    		{
			    	    			currentPosition = YSApplication.photoList.size() - 1;
			    	    		}
			    	    	}
				    	}
			    	}
			    	
			    	// Only the index goes into the intent; the paths travel through
			    	// YSApplication.photoList.
			    	Intent previewIntent = new Intent(mContext, YSPreviewActivity.class);
		 	    	previewIntent.putExtra("load_position", currentPosition);
		 			startActivity(previewIntent);
		    	}
		    	else
		    	{
		    		try
				    {
					    // Other known types go to any app that views that MIME type, with the same
					    // toast when none exists.
					    intent.setDataAndType(Uri.fromFile(new File(shareappList.get(position).getPath())),mimeType);
					    startActivityForResult(intent, 10);
				    }
				    catch(Exception e)
				    {
						Toast.makeText(this, "No application found to open the file!", Toast.LENGTH_LONG).show();
				    }
		    	}
		    }
		}
	}
	
	/**
	 * Indexes 0 to 3 must match the item order in R.menu.files. The click, back and spinner
	 * handlers toggle these fields. The items are disabled and without icons until edit mode is
	 * switched on, also when the menu is made again.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) 
	{
	    getMenuInflater().inflate(R.menu.files, menu);
	    
	    cutItem = menu.getItem(0);
	    pasteItem = menu.getItem(1);
	    renameItem = menu.getItem(2);
	    deleteItem = menu.getItem(3);
	    
	    cutItem.setIcon(inEditMode ? R.drawable.ic_content_cut : 0);
		pasteItem.setIcon(inEditMode ? R.drawable.ic_content_paste : 0);
		renameItem.setIcon(inEditMode ? R.drawable.ic_content_edit : 0);
		deleteItem.setIcon(inEditMode ? R.drawable.ic_content_discard : 0);
	    
	    cutItem.setEnabled(inEditMode);
	    pasteItem.setEnabled(inEditMode);
	    renameItem.setEnabled(inEditMode);
	    deleteItem.setEnabled(inEditMode);
	    
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home finishes. The two layout items fall through to super after switching visibility;
		// the other cases return true themselves.
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_cut:			
				// Cut only records what to move. After confirmation, markedPasteList is rebuilt
				// from the database's selected rows whose link is empty, and the files stay where
				// they are until paste.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final TextView msg = new TextView(this);
				msg.setText(getString(R.string.mark_cut));
				msg.setPadding(10, 10, 10, 10);
				msg.setGravity(Gravity.CENTER);
				msg.setTextSize(18);
				builder.setView(msg);
				builder.setCancelable(true).setPositiveButton("YES", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{	
						YSApplication.markedPasteList = new ArrayList<SAFile>();
				    	
				    	// The database handler is created here if YSApplication does not hold one
				    	// yet.
				    	if(YSApplication.db == null)
				    		YSApplication.db = new DatabaseHandler(mContext);
				    	
				    	List<SAFile> selectedList = YSApplication.db.getAllSelectedFiles();
				    	
				    	for(int i = 0; i < selectedList.size(); i++)
				    	{
				    		if(selectedList.get(i).getLink().equals(""))
				    		{
				    			YSApplication.markedPasteList.add(selectedList.get(i));
				    		}
				    	}
						
						dialog.cancel();
					}
				}).setNegativeButton("NO", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						dialog.cancel();
					}
				});
				android.app.AlertDialog alert = builder.create();
				alert.show();
				return true;
			case R.id.menu_paste:
				AlertDialog.Builder builderPaste = new AlertDialog.Builder(this);
				final TextView msgPaste = new TextView(this);
				msgPaste.setText(getString(R.string.mark_paste));
				msgPaste.setPadding(10, 10, 10, 10);
				msgPaste.setGravity(Gravity.CENTER);
				msgPaste.setTextSize(18);
				builderPaste.setView(msgPaste);
				builderPaste.setCancelable(true).setPositiveButton("YES", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{	
						// For each marked file, its database row is removed, the file is moved
						// into currentPath under its own name, and a row for the entry's resulting
						// path is added back, so the file stays selected after the move.
						for(int i = 0; i < YSApplication.markedPasteList.size(); i++)
						{
							YSApplication.db.deleteSelectedFile(YSApplication.markedPasteList.get(i).getPath(), YSApplication.markedPasteList.get(i).getType());
							
							// Example: currentPath "/sd/NorreZo/Docs" and name "a.pdf" give
							// "/sd/NorreZo/Docs/a.pdf".
							String destinationPath = currentPath + "/" + YSApplication.markedPasteList.get(i).getFileName();
					    	
					    	// A file already at that path is neither moved nor scanned; only its
					    	// database row is written back.
					    	if(!destinationPath.equals(YSApplication.markedPasteList.get(i).getPath()))
					    	{
					    		File source = new File(YSApplication.markedPasteList.get(i).getPath());
						    	
						    	// Picks the first free destination. At j == 0 it is the plain
						    	// name; after that "(j)" is appended after the whole file name.
						    	// Example: if "a.jpg" is taken, "a.jpg(1)" is tried next, then
						    	// "a.jpg(2)", up to "a.jpg(99)". When all 100 exist, or the move
						    	// fails, nothing is moved and the entry keeps its old path.
						    	for(int j = 0; j < 100; j++)
						    	{
						    		if(j == 0)
						    		{
							    		File destination = new File(destinationPath);
						    		
							    		if(!destination.exists())
								    	{
							    			try 
							    			{
							    				FileUtils.moveFile(source, destination);
											} 
							    			catch (IOException e) 
											{
												e.printStackTrace();
												break;
											}
								    		
							    			SAFile file = YSApplication.markedPasteList.get(i);
								    		// The SAFile is updated only after a successful move,
								    		// so the scan and the re-added row below use the new
								    		// path.
								    		file.setPath(destination.getPath());
								    		
								    		YSApplication.markedPasteList.set(i, file);
								    		
								    		break;
								    	}
						    		}
						    		else
						    		{
						    			File destination = new File(destinationPath + "(" + j + ")");
						    			
						    			if(!destination.exists())
								    	{
						    				try 
								    		{
								    			FileUtils.moveFile(source, destination);
											} 
						    				catch (IOException e) 
											{
												e.printStackTrace();
												break;
											}
								    		
								    		SAFile file = YSApplication.markedPasteList.get(i);
								    		file.setPath(destination.getPath());
								    		
								    		YSApplication.markedPasteList.set(i, file);
								    		
								    		break;
								    	}
						    		}
						    	}
						    	
						    	// The media scanner is told about the path the entry now holds, so
						    	// the media store picks up the file at its new place.
						    	MediaScannerConnection.scanFile(mContext, new String[] { YSApplication.markedPasteList.get(i).getPath() }, null, new MediaScannerConnection.OnScanCompletedListener()
								{
								    public void onScanCompleted(String path, Uri uri) 
								    {
								        YSApplication.logmsg("ExternalStorage","Scanned " + path + ":");
								        YSApplication.logmsg("ExternalStorage","-> uri=" + uri);
								    }
								});
						    	
					    	}
							YSApplication.db.addSelectedFile(YSApplication.markedPasteList.get(i));
				    	}
						
				    	// Emptied once all moves are done, so pasting again does nothing until the
				    	// next cut.
				    	YSApplication.markedPasteList = new ArrayList<SAFile>();
				    	
				    	shareappList = new ArrayList<SAFile>();
				    	
				    	getSDFiles(currentPath);

						Collections.sort(shareappList, new CustomComparatorOne());
						Collections.sort(shareappList, new CustomComparatorTwo());

						if(currentPath.contains("NorreZo"))
				    	{
				    		Collections.sort(shareappList, new CustomComparatorDate());
				    	}
						
				    	mAdapter = new FilesAdapter(mContext, shareappList, inEditMode, currentPath);
						mGridAdapter = new MyAdapter(inEditMode, currentPath);
						
						// This click handler already runs on the UI thread, where runOnUiThread
						// executes the Runnable at once.
						runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								mList.setAdapter(mAdapter);
								gv.setAdapter(mGridAdapter);
							}
						});
						
						dialog.cancel();
					}
				}).setNegativeButton("NO", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						dialog.cancel();
					}
				});
				
				android.app.AlertDialog alertPaste = builderPaste.create();
				alertPaste.show();
				
				return true;
			case R.id.menu_rename:
				// Renaming needs exactly one ticked file in pathSelectedFiles.
				if(pathSelectedFiles.size() == 1)
		    	{
		    		AlertDialog.Builder builderDelete = new AlertDialog.Builder(this);
		    		final View view = getLayoutInflater().inflate(R.layout.alert_rename);
		    		nameEdit = (EditText) view.findViewById(R.id.nameEdit);
		    		extensionEdit = (EditText) view.findViewById(R.id.extensionEdit);
		    		// The current name is split at dots: the first part fills the name field and
		    		// the second the extension field, and later parts are not used. Example:
		    		// "photo.jpg" gives "photo" and "jpg"; a name without a dot leaves the
		    		// extension field empty.
		    		String[] split = pathSelectedFiles.get(0).getFileName().split("\\.");
		    		
		    		for(int i = 0; i < split.length; i++)
		    		{
		    			if(i == 0)
		    			{
		    				nameEdit.setText(split[i]);
		    			}
		    			
		    			if(i == 1)
		    			{
		    				extensionEdit.setText(split[i]);
		    			}
		    		}
		    		
		    		builderDelete.setView(view);
		    		builderDelete.setTitle("Rename file");
		    		
		    		builderDelete.setCancelable(true).setPositiveButton("Rename", new DialogInterface.OnClickListener()
		    		{
		    			@Override
		    			public void onClick(DialogInterface dialog,int which)
		    			{	    				
		    				// The target is built from the edited fields inside currentPath.
		    				// Example: "photo" and "png" in "/sd/NorreZo" give
		    				// "/sd/NorreZo/photo.png".
		    				String destinationPath = currentPath + "/" + nameEdit.getText().toString() + "." + extensionEdit.getText().toString();
		    				File destinationFile = new File(destinationPath);
	    		    		
	    		    		// Checks run in order: empty name, empty extension, then an existing
	    		    		// target. Each failure only shows a toast, and nothing is renamed.
	    		    		if(nameEdit.getText().toString().equals(""))
	    		    		{
	    		    			Toast.makeText(mContext, "Enter file name", Toast.LENGTH_SHORT).show();
	    		    		}
	    		    		else
	    		    		{
	    		    			if(extensionEdit.getText().toString().equals(""))
		    		    		{
		    		    			Toast.makeText(mContext, "Enter file extension", Toast.LENGTH_SHORT).show();
		    		    		}
	    		    			else
	    		    			{
	    		    				if(destinationFile.exists())
	    		    				{
	    		    					Toast.makeText(mContext, "File exists", Toast.LENGTH_SHORT).show();
	    		    				}
	    		    				else
	    		    				{
	    		    					// This is the same SAFile object held in
	    		    					// pathSelectedFiles, so setting its name and path below
	    		    					// changes that entry too.
	    		    					SAFile file = pathSelectedFiles.get(0);
	    			    				
	    			    				File source = new File(file.getPath());
	    			    				
	    			    				try 
	    					    		{
	    			    					FileUtils.moveFile(source, destinationFile);
	    			    					
	    			    					// The database row is switched to the new name and path
	    			    					// once the file has moved.
	    			    					YSApplication.db.deleteSelectedFile(file.getPath(), file.getType());
	    			    					
	    			    					file.setFileName(nameEdit.getText().toString() + "." + extensionEdit.getText().toString());
	    			    					file.setPath(destinationPath);
	    			    					
	    			    					YSApplication.db.addSelectedFile(file);
	    								} 
	    					    		catch (IOException e) 
	    								{
	    									// On a failed move, the database row and the SAFile
	    									// keep the old name and path, and the folder is still
	    									// reloaded below.
	    									e.printStackTrace();
	    								}
	    			    				
	    			    				shareappList = new ArrayList<SAFile>();
	    			    		    	
	    			    		    	getSDFiles(currentPath);

	    			    				Collections.sort(shareappList, new CustomComparatorOne());
	    			    				Collections.sort(shareappList, new CustomComparatorTwo());

	    			    				if(currentPath.contains("NorreZo"))
	    						    	{
	    						    		Collections.sort(shareappList, new CustomComparatorDate());
	    						    	}
						    	    	
	    			    				// Scans file.getPath(), which holds the new path after a
	    			    				// successful move and the old one otherwise.
	    			    				MediaScannerConnection.scanFile(mContext, new String[] { file.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener()
	    								{
	    								    public void onScanCompleted(String path, Uri uri) 
	    								    {
	    								        YSApplication.logmsg("ExternalStorage","Scanned " + path + ":");
	    								        YSApplication.logmsg("ExternalStorage","-> uri=" + uri);
	    								    }
	    								});
						    			
							    		mAdapter = new FilesAdapter(mContext, shareappList, inEditMode, currentPath);
							    		mGridAdapter = new MyAdapter(inEditMode, currentPath);
							    		
							    		runOnUiThread(new Runnable() 
							    		{
							    			@Override
							    			public void run() 
							    			{
							    				mList.setAdapter(mAdapter);
							    		    	gv.setAdapter(mGridAdapter);
							    			}
							    		});
	    			    				
	    		    					dialog.cancel();
	    		    				}
	    		    			}
	    		    		}
		    			}
		    		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		    		{
		    			public void onClick(DialogInterface dialog,int id)
		    			{
		    				dialog.cancel();
		    			}
		    		});
		    		
		    		android.app.AlertDialog alertDelete = builderDelete.create();
		    		alertDelete.show();
		    	}
		    	else if(pathSelectedFiles.size() == 0)
		    	{
		    		// Zero and several ticked files show the same mark_no_file_selected message,
		    		// with a single button that closes it.
		    		AlertDialog.Builder builderDelete = new AlertDialog.Builder(this);
		    		final TextView msgDelete = new TextView(this);
		    		msgDelete.setText(getString(R.string.mark_no_file_selected));
		    		msgDelete.setPadding(10, 10, 10, 10);
		    		msgDelete.setGravity(Gravity.CENTER);
					msgDelete.setTextSize(18);
		    		builderDelete.setView(msgDelete);
		    		builderDelete.setCancelable(true).setPositiveButton("YES", new DialogInterface.OnClickListener()
		    		{
		    			@Override
		    			public void onClick(DialogInterface dialog,int which)
		    			{
		    				dialog.cancel();
		    			}
		    		});
		    		
		    		android.app.AlertDialog alertDelete = builderDelete.create();
		    		alertDelete.show();
		    	}
		    	else
		    	{
		    		AlertDialog.Builder builderDelete = new AlertDialog.Builder(this);
		    		final TextView msgDelete = new TextView(this);
		    		msgDelete.setText(getString(R.string.mark_no_file_selected));
		    		msgDelete.setPadding(10, 10, 10, 10);
		    		msgDelete.setGravity(Gravity.CENTER);
					msgDelete.setTextSize(18);
		    		builderDelete.setView(msgDelete);
		    		builderDelete.setCancelable(true).setPositiveButton("YES", new DialogInterface.OnClickListener()
		    		{
		    			@Override
		    			public void onClick(DialogInterface dialog,int which)
		    			{
		    				dialog.cancel();
		    			}
		    		});
		    		
		    		android.app.AlertDialog alertDelete = builderDelete.create();
		    		alertDelete.show();
		    	}
				
				return true;
			case R.id.menu_delete:			
				// Delete asks for confirmation first; the work runs in DeleteAsyncTask while
				// progressLayout is shown.
				AlertDialog.Builder builderDelete = new AlertDialog.Builder(this);
				final TextView msgDelete = new TextView(this);
				msgDelete.setText(getString(R.string.mark_delete));
				msgDelete.setPadding(10, 10, 10, 10);
				msgDelete.setGravity(Gravity.CENTER);
				msgDelete.setTextSize(18);
				builderDelete.setView(msgDelete);
				builderDelete.setCancelable(true).setPositiveButton("YES", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{			
						new DeleteAsyncTask().execute();
						dialog.cancel();
					}
				}).setNegativeButton("NO", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						dialog.cancel();
					}
				});
				android.app.AlertDialog alertDelete = builderDelete.create();
				alertDelete.show();
				return true;
			case R.id.item_list:
				currentLayoutType = 0; // 0->list, 1->icons
				// The choice is saved so onResume restores it, and the switch below applies it at
				// once.
				YSApplication.SavePreferences("files_layout_type", "0");
				
				switch(currentLayoutType)
				{
					case 0:
						listLayoutView.setVisibility(View.VISIBLE);
						iconLayoutView.setVisibility(View.GONE);
					break;
					
					case 1:
						listLayoutView.setVisibility(View.GONE);
						iconLayoutView.setVisibility(View.VISIBLE);	
					break;
				}
				// break leads to super.onOptionsItemSelected for both layout items.
				break;
			case R.id.item_icons:			
				currentLayoutType = 1; // 0->list, 1->icons
				YSApplication.SavePreferences("files_layout_type", "1");

				switch(currentLayoutType)
				{
					case 0:
						listLayoutView.setVisibility(View.VISIBLE);
						iconLayoutView.setVisibility(View.GONE);
					break;
					
					case 1:
						listLayoutView.setVisibility(View.GONE);
						iconLayoutView.setVisibility(View.VISIBLE);	
					break;
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Adds the visible entries of the NorreZo folder on primary external storage to shareappList,
	 * creating the folder if it is absent. Entries whose name starts with '.' are skipped, as is
	 * any entry named "temp" in any letter case.
	 */
	@SuppressLint("DefaultLocale")
	public void getAppFiles()
	{
		File sdCardRoot = Environment.getExternalStorageDirectory();
		File yourDir = new File(sdCardRoot, "NorreZo");
		
		// currentPath is set to the NorreZo folder, without a trailing slash, before the listing
		// starts.
		currentPath = yourDir.getPath();

		if(!yourDir.exists())
		{
			yourDir.mkdirs();
		}
		
		for (File f : yourDir.listFiles())
	    {
			if (f.isFile())
	        {
				if(f.getName().charAt(0) != '.' && !f.getName().toLowerCase().equals("temp"))
				{
					// Size is stored as the decimal string of File.length, which MyAdapter parses
					// back with Long.parseLong for files. Type 1 is also one of the two types
					// MyAdapter looks up in the database.
					shareappList.add(new SAFile(f.getName(), false, f.getPath(), "" + f.length(), 1, "", "", 0));
				}
	        }
	        else
	        {
	            if(f.getName().charAt(0) != '.' && !f.getName().toLowerCase().equals("temp"))
				{
	            	shareappList.add(new SAFile(f.getName(), true, f.getPath(), "" + f.length(), 1, "", "", 0));
				}
	        }
	    }
	}
	
	/**
	 * Lists the same folder as getAppFiles. The trailing slash in the built path is dropped by
	 * File.getPath, so currentPath holds the folder without it.
	 */
	public void getSDFiles()
	{
		File yourDir = new File(Environment.getExternalStorageDirectory().getPath() + "/NorreZo/");
		
		currentPath = yourDir.getPath();
		
		if(!yourDir.exists())
		{
			yourDir.mkdirs();
		}
		
		for (File f : yourDir.listFiles())
	    {
			if (f.isFile())
	        {
				if(f.getName().charAt(0) != '.' && !f.getName().toLowerCase().equals("temp"))
				{
					shareappList.add(new SAFile(f.getName(), false, f.getPath(), "" + f.length(), 1, "", "", 0));
				}
			}
	        else
	        {
	            if(f.getName().charAt(0) != '.' && !f.getName().toLowerCase().equals("temp"))
				{
	            	shareappList.add(new SAFile(f.getName(), true, f.getPath(), "" + f.length(), 1, "", "", 0));
				}
	        }
	    }
	}
	
	public void getSDFiles(String path)
	{
		File yourDir = new File(path);
		
		// File.getPath drops a trailing slash, so "/x/NorreZo/" is stored as "/x/NorreZo".
		// onBackPressed compares currentPath against the card root in this form.
		currentPath = yourDir.getPath();
		
		// A missing folder is created before listing, so a path that no longer exists is shown as
		// an empty folder.
		if(!yourDir.exists())
		{
			yourDir.mkdirs();
		}

		// If listing throws, for example when listFiles returns null for an unreadable folder, the
		// exception is dropped and shareappList keeps what was added up to that point.
		try
		{
			for (File f : yourDir.listFiles())
		    {
				if (f.isFile())
		        {
					if(f.getName().charAt(0) != '.' && !f.getName().toLowerCase().equals("temp"))
					{
						shareappList.add(new SAFile(f.getName(), false, f.getPath(), "" + f.length(), 1, "", "", 0));
					}
		        }
		        else
		        {
		            if(f.getName().charAt(0) != '.' && !f.getName().toLowerCase().equals("temp"))
					{
		            	shareappList.add(new SAFile(f.getName(), true, f.getPath(), "" + f.length(), 1, "", "", 0));
					}
		        }
		    }
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Orders by String.compareTo on the names, which is case-sensitive: "Zeta" sorts before
	 * "alpha" because uppercase letters have lower char codes.
	 */
	public class CustomComparatorOne implements Comparator<SAFile> 
	{
		@Override
		public int compare(SAFile o1, SAFile o2) 
		{
			return o1.getFileName().compareTo(o2.getFileName());
		}
	}
	
	/**
	 * Puts folders ahead of files and returns 0 for two folders or two files, so a stable sort
	 * keeps each group's earlier order. Example: after the name sort gives [Notes.txt, apps] with
	 * apps a folder, this sort gives [apps, Notes.txt].
	 */
	public class CustomComparatorTwo implements Comparator<SAFile> 
	{
		@Override
		public int compare(SAFile o1, SAFile o2) 
		{
			int returned = 0;
			
			if(!o1.isFolder() || !o2.isFolder())
			{
				if (o1.isFolder() && !o2.isFolder() )
				{ 
					returned = -1;
				}
				else if (o2.isFolder() && !o1.isFolder() ) 
				{ 
					returned = 1;
				}
				else if (!o1.isFolder() && !o2.isFolder() ) 
				{ 
					returned = 0;
				} 
			}
			
			return returned;
		}
	}
	
	/**
	 * Newest first by File.lastModified of each path, read from disk on every comparison; a path
	 * that no longer exists reports 0 and sorts last. Example: times 300, 100 and 200 end up as
	 * 300, 200, 100.
	 */
	public class CustomComparatorDate implements Comparator<SAFile>
	{
		@Override
		public int compare(SAFile lhs, SAFile rhs) 
		{
			File left = new File(lhs.getPath()); 
			File right = new File(rhs.getPath()); 
			
			int returned = 0;
			
			if(left.lastModified() > right.lastModified())
			{
				returned = -1;
			}
			else if(left.lastModified() == right.lastModified())
			{
				returned = 0;
			}
			else if(left.lastModified() < right.lastModified())
			{
				returned = 1;
			}
			
			return returned;
		}
	}
	
	/**
	 * The root is the selected card's path when storage roots exist. At the root, the fragment
	 * back stack is popped, and the activity finishes only when that stack is empty. Elsewhere,
	 * the last history entry is listed. Example: card "/sd", shown "/sd/NorreZo", history ["/sd"]:
	 * Back lists "/sd", and the next Back finishes.
	 */
	@Override
    public void onBackPressed() 
    {	
		if(storageInfo != null && storageInfo.size() > 0)
		{
			if(currentPath.equals(storageInfo.get(cardPosition).path))
			{
			    if (!getSupportFragmentManager().popBackStackImmediate ()) 
			    {
			        finish();
			    }
			}
			else
			{
				// Outside edit mode the menu items are cleared and disabled and the select button
				// shows its normal background; in edit mode they stay as they are.
				if(!inEditMode)
				{
					cutItem.setIcon(0);
					pasteItem.setIcon(0);
					renameItem.setIcon(0);
					deleteItem.setIcon(0);

					cutItem.setEnabled(false);
					pasteItem.setEnabled(false);
					renameItem.setEnabled(false);
					deleteItem.setEnabled(false);
					
					editButton.setBackgroundResource(R.drawable.btn_select_files_normal);
				}
				
				// Ticks belong to the folder being left, so the list is reset before the previous
				// folder is shown.
				pathSelectedFiles = new ArrayList<SAFile>();
				
				currentPath = lastPath.get(lastPath.size() - 1);
				lastPath.remove(currentPath);
				
				shareappList = new ArrayList<SAFile>();
				
				getSDFiles(currentPath);
				
				Collections.sort(shareappList, new CustomComparatorOne());
				Collections.sort(shareappList, new CustomComparatorTwo());

				if(currentPath.contains("NorreZo"))
		    	{
		    		Collections.sort(shareappList, new CustomComparatorDate());
		    	}
		
		    	mAdapter = new FilesAdapter(this, shareappList, inEditMode, currentPath);
				mList.setAdapter(mAdapter);

				mGridAdapter = new MyAdapter(inEditMode, currentPath);
				gv.setAdapter(mGridAdapter);
			}
		}
		else if(currentPath.equals(Environment.getExternalStorageDirectory().getPath()))
		{
		    // Without storage roots, the root is the primary external storage directory, and
		    // reaching it pops the fragment back stack or finishes.
		    if (!getSupportFragmentManager().popBackStackImmediate ()) 
		    {
		        finish();
		    }
		}
		else
		{
			if(!inEditMode)
			{
				cutItem.setIcon(0);
				pasteItem.setIcon(0);
				renameItem.setIcon(0);
				deleteItem.setIcon(0);

				cutItem.setEnabled(false);
				pasteItem.setEnabled(false);
				renameItem.setEnabled(false);
				deleteItem.setEnabled(false);
			}
			
			editButton.setBackgroundResource(R.drawable.btn_select_files_normal);
			
			pathSelectedFiles = new ArrayList<SAFile>();
			
			currentPath = lastPath.get(lastPath.size() - 1);
			lastPath.remove(currentPath);
			
			shareappList = new ArrayList<SAFile>();
			
			getSDFiles(currentPath);
			
			Collections.sort(shareappList, new CustomComparatorOne());
			Collections.sort(shareappList, new CustomComparatorTwo());

			if(currentPath.contains("NorreZo"))
	    	{
	    		Collections.sort(shareappList, new CustomComparatorDate());
	    	}
	
	    	mAdapter = new FilesAdapter(this, shareappList, inEditMode, currentPath);
			mList.setAdapter(mAdapter);

			mGridAdapter = new MyAdapter(inEditMode, currentPath);
			gv.setAdapter(mGridAdapter);
		}
    }
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			// A tap on the action bar's main layout closes the activity.
			case R.id.mainLayout:
				finish();
				break;
			// Toggles edit mode. Both adapters are rebuilt with the new flag over the same
			// shareappList, the list is scrolled back to its first visible row, and the four menu
			// items change state with it.
			case R.id.selectButton:	
				if(inEditMode)
				{
					editButton.setBackgroundResource(R.drawable.btn_select_files_normal);
					
					int pos = mList.getFirstVisiblePosition();
					mAdapter = new FilesAdapter(this, shareappList, false, currentPath);
					mList.setAdapter(mAdapter);
					mList.setSelection(pos);

					mGridAdapter = new MyAdapter(false, currentPath);
					gv.setAdapter(mGridAdapter);
					
					inEditMode = false;
					
					cutItem.setIcon(0);
					pasteItem.setIcon(0);
					renameItem.setIcon(0);
					deleteItem.setIcon(0);
	
					cutItem.setEnabled(false);
					pasteItem.setEnabled(false);
					renameItem.setEnabled(false);
					deleteItem.setEnabled(false);
				}
				else
				{
					editButton.setBackgroundResource(R.drawable.btn_select_files_edit);
					
					int pos = mList.getFirstVisiblePosition();
					mAdapter = new FilesAdapter(this, shareappList, true, currentPath);
					mList.setAdapter(mAdapter);
					mList.setSelection(pos);
			
					mGridAdapter = new MyAdapter(true, currentPath);
					gv.setAdapter(mGridAdapter);
					
					inEditMode = true;
					cutItem.setIcon(R.drawable.ic_content_cut);
					pasteItem.setIcon(R.drawable.ic_content_paste);
					renameItem.setIcon(R.drawable.ic_content_edit);
					deleteItem.setIcon(R.drawable.ic_content_discard);
	
					cutItem.setEnabled(true);
					pasteItem.setEnabled(true);
					renameItem.setEnabled(true);
					deleteItem.setEnabled(true);
				}
				
				break;
			// The card button opens the storage spinner's dropdown.
			case R.id.sdcardButton:
				spinner.performClick();
				break;
		}
	}

	@Override
	public void onItemSelected(org.holoeverywhere.widget.AdapterView<?> parent, View view, int position, long id) 
	{
		YSApplication.logmsg("SPINNER", "" + position);
		
		if(firstSet)
		{
			firstSet = false;
		}
		else
		{
			// Switching cards resets everything tied to the old card: history, edit mode, menu
			// items, ticks and the listing.
			cardPosition = position;
			lastPath = new ArrayList<String>();
			
			// Card 0 opens at its NorreZo folder and any other card at its root. Either way the
			// history restarts with the card root, which onBackPressed treats as the point to
			// finish.
			if(cardPosition == 0)
			{
				currentPath = storageInfo.get(cardPosition).path + "/NorreZo/";
				lastPath.add(storageInfo.get(cardPosition).path);
			}
			else
			{
				currentPath = storageInfo.get(cardPosition).path;
				lastPath.add(storageInfo.get(cardPosition).path);
			}
			
			cutItem.setIcon(0);
			pasteItem.setIcon(0);
			renameItem.setIcon(0);
			deleteItem.setIcon(0);

			cutItem.setEnabled(false);
			pasteItem.setEnabled(false);
			renameItem.setEnabled(false);
			deleteItem.setEnabled(false);
			
			editButton.setBackgroundResource(R.drawable.btn_select_files_normal);
			
			inEditMode = false;
			pathSelectedFiles = new ArrayList<SAFile>();
			
			// A new list, as in the other reloads, so the shown list keeps its rows until both
			// adapters are recreated below.
			shareappList = new ArrayList<SAFile>();
			getSDFiles(currentPath); 
				
			Collections.sort(shareappList, new CustomComparatorOne());
			Collections.sort(shareappList, new CustomComparatorTwo());

			if(currentPath.contains("NorreZo"))
	    	{
	    		Collections.sort(shareappList, new CustomComparatorDate());
	    	}
			
			// The adapters are built 200 ms later through this Handler. The Runnable reads
			// shareappList and currentPath when it runs, and passes false for edit mode, which
			// matches the inEditMode set above.
			new Handler().postDelayed(new Runnable() 
		    {	
		        @Override
		        public void run() 
		        {
		        	YSApplication.logmsg("SD_CARD", "" + shareappList.size());
		        	
		        	mAdapter = new FilesAdapter(YSFilesActivity.this, shareappList, false, currentPath);
					mList.setAdapter(mAdapter);

					mGridAdapter = new MyAdapter(false, currentPath);
					gv.setAdapter(mGridAdapter);	
		        }
		    	
		    }, 200);
		}
	}

	@Override
	public void onNothingSelected(org.holoeverywhere.widget.AdapterView<?> parent) 
	{
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, which runs on a
	 * worker thread. The background step removes the selected files and reads the folder again;
	 * the UI step shows the result.
	 */
	private class DeleteAsyncTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			progressLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			String result = null;
			
			try
			{
				// Same selection rule as cut: database rows with an empty link. markedPasteList is
				// emptied after the deletion, so any pending cut is dropped.
				YSApplication.markedPasteList = new ArrayList<SAFile>();
		    	
		    	List<SAFile> selectedList = YSApplication.db.getAllSelectedFiles();
		    	
		    	for(int i = 0; i < selectedList.size(); i++)
		    	{
		    		if(selectedList.get(i).getLink().equals(""))
		    		{
		    			YSApplication.markedPasteList.add(selectedList.get(i));
		    		}
		    	}
				
				for(int i = 0; i < YSApplication.markedPasteList.size(); i++)
				{
					// Each row is removed before its file is deleted. File.delete returns false
					// for a missing file or a non-empty folder, and that result is only logged.
					YSApplication.db.deleteSelectedFile(YSApplication.markedPasteList.get(i).getPath(), YSApplication.markedPasteList.get(i).getType());
					
					File file = new File(YSApplication.markedPasteList.get(i).getPath());
					boolean deleted = file.delete();
					
					// The scan lets the media store drop its entry for the deleted path.
					MediaScannerConnection.scanFile(YSFilesActivity.this, new String[] { YSApplication.markedPasteList.get(i).getPath() }, null, new MediaScannerConnection.OnScanCompletedListener()
					{
					    public void onScanCompleted(String path, Uri uri) 
					    {
					        YSApplication.logmsg("ExternalStorage","Scanned " + path + ":");
					        YSApplication.logmsg("ExternalStorage","-> uri=" + uri);
					    }
					});
					
					YSApplication.logmsg("DELETE", deleted + " ");
				}
				
				YSApplication.markedPasteList = new ArrayList<SAFile>();
				
				// The new list is built on the worker thread; the adapters are created over it
				// later, in onPostExecute.
				shareappList = new ArrayList<SAFile>();
		    	
		    	getSDFiles(currentPath);

				Collections.sort(shareappList, new CustomComparatorOne());
				Collections.sort(shareappList, new CustomComparatorTwo());

				if(currentPath.contains("NorreZo"))
		    	{
		    		Collections.sort(shareappList, new CustomComparatorDate());
		    	}
				
				// result becomes "ok" only when the whole block finishes. Any exception leaves it
				// null, and onPostExecute then only hides the progress layout.
				result = "ok";
				
			}
			catch(Exception e)
			{
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			progressLayout.setVisibility(View.GONE);
			
			if(result != null)
			{
				mAdapter = new FilesAdapter(mContext, shareappList, inEditMode, currentPath);
				mGridAdapter = new MyAdapter(inEditMode, currentPath);

				// onPostExecute already runs on the UI thread, so the Runnable executes at once.
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						mList.setAdapter(mAdapter);
						gv.setAdapter(mGridAdapter);
					}
				});
			}
		}
	}
	
	/**
	 * Grid view over the shareappList it is constructed with, kept until a new instance replaces
	 * it. Constructing one also writes the given path into gridPositionText.
	 */
	class MyAdapter extends BaseAdapter 
	{
		/**
		 * Fixed for this instance; toggling edit mode builds a new adapter instead of changing
		 * this flag.
		 */
		private boolean isInEdit;
		// The list shown, so a reload that replaces the activity's field leaves it unchanged.
		private ArrayList<SAFile> shareappList = YSFilesActivity.this.shareappList;

        public MyAdapter(boolean isEdit, String currentPath)
		{
        	isInEdit = isEdit;
        	gridPositionText.setText(currentPath);
		}

		@Override
		public int getCount() 
		{
			return shareappList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return shareappList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Returns 0 for every row; rows are told apart only by position.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A recycled cell reuses the GalleryHolder stored in its tag, so findViewById runs
			// only when a cell is first inflated.
			View v = convertView;
			GalleryHolder holder;

			if (v == null) 
			{
				v = getLayoutInflater().inflate(R.layout.gridview_files_layout, null);
				holder = new GalleryHolder();
				holder.image = (ImageView) (v.findViewById(R.id.icon_image));
				holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
				holder.transparentView = v.findViewById(R.id.transparentView);
				holder.selectImage = (ImageView) v.findViewById(R.id.selectImageView);
				holder.selectButton = (Button) (v.findViewById(R.id.selectButton));
				holder.nameText = (EllipsizingTextView) (v.findViewById(R.id.text1));
				holder.sizeText = (TextView) (v.findViewById(R.id.sizeTextView));
				v.setTag(holder);
			} 
			else 
			{
				holder = (GalleryHolder) v.getTag();
			}
			
			holder.nameText.setTypeface(YSApplication.fontHelvetica);
			holder.sizeText.setTypeface(YSApplication.fontHelvetica);
			
			final SAFile item = (SAFile) getItem(position);
			holder.nameText.setText(item.getFileName().toUpperCase());
			
			// A new listener is set on every bind, because a recycled cell may now show another
			// position.
			holder.selectButton.setOnClickListener(new CustomOnClickCheckListener(position, holder));

			// Folders show the folder icon, hide the size and get no select button, so they cannot
			// be ticked in the grid.
			if (item.isFolder())
			{
				holder.image.setImageResource(R.drawable.img_folder);
				holder.sizeText.setVisibility(View.INVISIBLE);
				holder.selectButton.setVisibility(View.GONE);
			}
			else
			{
				if(isInEdit)
				{
					holder.selectButton.setVisibility(View.VISIBLE);
					
					if(YSApplication.db == null)
			    		YSApplication.db = new DatabaseHandler(getApplicationContext());
					
					// A file counts as ticked when the database has a row for its path with type 1
					// or type 3; the checkbox, the overlay and the mark image follow that result.
					if((YSApplication.db.checkSelectedFile(shareappList.get(position).getPath(), 1) > 0) || YSApplication.db.checkSelectedFile(shareappList.get(position).getPath(), 3) > 0)
					{
						holder.checkBox.setChecked(true);
						holder.transparentView.setVisibility(View.VISIBLE);
						holder.selectImage.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.checkBox.setChecked(false);
						holder.transparentView.setVisibility(View.GONE);
						holder.selectImage.setVisibility(View.GONE);
					}
	        	}
				else
				{
					holder.selectButton.setVisibility(View.GONE);
				}
				
				holder.sizeText.setVisibility(View.VISIBLE);
				// The size string written by the getSDFiles variants is parsed and shown through
				// readableFileSize.
				holder.sizeText.setText(YooFilesUtils.readableFileSize(Long.parseLong(item.getSize())));
				
				try
		    	{
					// Image files get a MediaStore micro thumbnail, looked up by matching their
					// path against the DATA column. Any exception, such as a null MIME type or no
					// matching row, falls back to the file-type icon chosen by extension in the
					// catch.
					if(YooFilesUtils.getFileMime(item.getPath()).split("/")[0].equals("image"))
	    			{
				    	String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		
				    	Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + "= ?", new String[] { item.getPath() }, null);
				    	
				    	try
				    	{
					    	cursor.moveToFirst();
			
					    	// The thumbnail is fetched by the _ID of the row that the cursor
					    	// points to.
					    	Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)), MediaStore.Images.Thumbnails.MICRO_KIND, null);
					    	
					    	holder.image.setImageBitmap(b);
				    	}
				    	finally
				    	{
				    		// The cursor is closed in the finally block, also when the thumbnail
				    		// lookup throws.
				    		cursor.close();
				    	}
	    			}
	    			else
	    			{
	    				holder.image.setImageResource(YooFilesUtils.getFileTypeResource(YooFilesUtils.getFileExtension(item.getPath().toLowerCase())));
	    			}
		    	}
		    	catch(Exception e)
		    	{
		    		holder.image.setImageResource(YooFilesUtils.getFileTypeResource(YooFilesUtils.getFileExtension(item.getPath().toLowerCase())));
		    	}
			}

			return v;
		}

		/**
		 * Child views of one grid cell, stored as that cell's tag.
		 */
		class GalleryHolder 
		{
			ImageView image;
			CheckBox checkBox;
			View transparentView;
			ImageView selectImage;
			Button selectButton;
			EllipsizingTextView nameText;
			TextView sizeText;
		}
		
		/**
		 * Toggles one grid cell's tick and keeps the database, pathSelectedFiles and the cell's
		 * overlay in step.
		 */
		private class CustomOnClickCheckListener implements View.OnClickListener 
		{
			private int mPosition;
			private GalleryHolder mHolder;
			
			public CustomOnClickCheckListener(int position, GalleryHolder holder) 
			{
				mPosition = position;
				mHolder = holder;
			}
			
			@Override
			public void onClick(View v) 
			{
				// Unticking deletes the rows for the item's own type and for type 3, the two types
				// getView checks, and removes each entry with the same path from
				// pathSelectedFiles.
				if(mHolder.checkBox.isChecked())
				{
					mHolder.checkBox.setChecked(false);
					
					// shareappList here is the adapter's own list, the one the cell shows.
					YSApplication.db.deleteSelectedFile(shareappList.get(mPosition).getPath(), shareappList.get(mPosition).getType());
					YSApplication.db.deleteSelectedFile(shareappList.get(mPosition).getPath(), 3);
					
					mHolder.selectImage.setVisibility(View.GONE);
					mHolder.transparentView.setVisibility(View.GONE);
					
					for(int i = 0; i < pathSelectedFiles.size(); i++)
	    			{
	    				if(pathSelectedFiles.get(i).getPath().equals(shareappList.get(mPosition).getPath()))
	    				{
	    					// i-- makes the loop test the same index again after a removal, so
	    					// neighbouring duplicates are all removed. Example: removing a from
	    					// [a, a, b] deletes index 0 twice and keeps b.
	    					pathSelectedFiles.remove(i--);
	    				}
	    			}
				}
				else
				{
					// Ticking stores the adapter's own SAFile in the database and appends the same
					// object to pathSelectedFiles, which rename later edits in place.
					mHolder.checkBox.setChecked(true);
					
					SAFile data = shareappList.get(mPosition);
					data.setProgressValue(-3);
					
					YSApplication.db.addSelectedFile(data);
					
					pathSelectedFiles.add(data);
					
					mHolder.selectImage.setVisibility(View.VISIBLE);
					mHolder.transparentView.setVisibility(View.VISIBLE);
				}
			}
		}
    }
}
