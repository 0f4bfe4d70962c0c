package app.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.F_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManagerViewModel;
import androidx.fragment.app.FragmentStateManager;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LifecycleService;
import androidx.window.layout.WindowLayoutInfo;
import androidx.work.impl.WorkDatabase_Impl;

import com.google.android.material.datepicker.MaterialCalendar;

import anim.AnimatorCallbacks;
import common.ConfigUtils;
import common.TwilightState;
import compat.CompatResources;
import font.FontResources;
import mainthread.MainThreadExecutor;
import roomdb.Database;
import roomdb.PooledQuery;
import roomdb.SharedStatement;
import serial.SerialExecutor;
import signal.CancelListener;
import sqlite.CompiledStatement;
import statelist.SummaryProvider;
import styleable.Styleables;
import workmodel.InsertAdapter;
import workmodel.SystemIdInfo;
import workmodel.WorkStatement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The three untyped slots mean different things for each kind. Methods cast them to the types
 * their kind stores, so calling a method meant for another kind throws ClassCastException or
 * NullPointerException.
 */
public final class TaggedHolder implements CancelListener {
	public static TaggedHolder instance;
	// Selects the role of this holder; the meaning of the three slots depends on it.
	public final int kind;
	public Object primary;
	public Object secondary;
	public Object tertiary;

	public TaggedHolder(Object primary, Object secondary, Object tertiary, int source) {
		this.kind = source;
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
	}

	/**
	 * Kind 13 stores two WorkStatements. Any other kind stores the InsertAdapter and WorkStatement
	 * that insertSystemIdInfo and deleteSystemIdInfo use.
	 */
	public TaggedHolder(WorkDatabase_Impl db, int source) {
		this.kind = source;
		switch (source) {
			case 13:
				this.primary = db;
				new AtomicBoolean(false);
				this.secondary = new WorkStatement(db, 1);
				this.tertiary = new WorkStatement(db, 2);
				break;
			default:
				this.primary = db;
				this.secondary = new InsertAdapter(db, 2);
				this.tertiary = new WorkStatement(db, 0);
				break;
		}
	}

	/**
	 * Kind 3 stores the added-fragment list and the active map keyed by mWho. Kind 11 leaves every
	 * slot null. Other kinds store tracked animators and their shared listener.
	 */
	public TaggedHolder(int source) {
		this.kind = source;
		switch (source) {
			case 3:
				this.primary = new ArrayList<>();
				this.secondary = new HashMap<>();
				break;
			case 11:
				break;
			default:
				this.primary = new ArrayList<>();
				this.secondary = null;
				this.tertiary = new AnimatorCallbacks(2, this);
		}
	}

	public TaggedHolder(ExecutorService fileExecutor) {
		this.kind = 14;
		// The Handler is bound to the main looper whatever thread builds the holder.
		this.secondary = new Handler(Looper.getMainLooper());
		this.tertiary = new MainThreadExecutor(this);
		this.primary = new SerialExecutor(fileExecutor);
	}

	public TaggedHolder(LifecycleService service) {
		this.kind = 4;
		this.primary = new LifecycleRegistry(service);
		// Handler() binds to the calling thread's looper, so this constructor must run on a thread
		// that has one.
		this.secondary = new Handler();
	}

	public TaggedHolder(Intent intent) {
		this.kind = 5;
		Uri uri = intent.getData();
		String action = intent.getAction();
		String type = intent.getType();
		this.primary = uri;
		this.secondary = action;
		this.tertiary = type;
	}

	/**
	 * Sets up debug logging to a file in the app's external files directory.
	 *
	 * @param context Context
	 * @param savePath title written into the log header
	 */
	public TaggedHolder(Context context, String savePath) {
		// The title is kept in secondary, and null becomes empty. The file is resolved under the
		// context's external files directory on every use.
		this.kind = 8;
		primary = "ACME_LTM_LOG.txt";
		secondary = "";
		tertiary = context;

		if (savePath == null) secondary = "";
		else secondary = savePath;
	}

	public TaggedHolder(Context context, TypedArray a) {
		kind = 1;
		primary = context;
		secondary = a;
	}

	public static TaggedHolder obtain(Context context, AttributeSet set, int[] attrs) {
		// The caller must call recycleArray once it has finished reading.
		return new TaggedHolder(context, context.obtainStyledAttributes(set, attrs));
	}

	public static TaggedHolder obtainStyled(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
		// defStyleRes is 0, so only defStyleAttr can supply defaults.
		return new TaggedHolder(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0));
	}

	public TaggedHolder(Context context, LocationManager manager) {
		this.kind = 9;
		this.tertiary = new TwilightState();
		this.primary = context;
		this.secondary = manager;
	}

	public TaggedHolder(Context context) {
		this.kind = 7;
		// Indices 1, 7 and 8 are kept in tertiary, primary and secondary. The array is recycled
		// before returning, so only those results outlive the constructor.
		TypedArray obtainStyledAttributes = context.obtainStyledAttributes(ConfigUtils.resolveOrThrow(2130969080, context,
				MaterialCalendar.class.getCanonicalName()), Styleables.materialCalendar);
		androidx.appcompat.widget.r_2.b(context, obtainStyledAttributes.getResourceId(3, 0));
		this.tertiary = androidx.appcompat.widget.r_2.b(context, obtainStyledAttributes.getResourceId(1, 0));
		androidx.appcompat.widget.r_2.b(context, obtainStyledAttributes.getResourceId(2, 0));
		androidx.appcompat.widget.r_2.b(context, obtainStyledAttributes.getResourceId(4, 0));
		ColorStateList colors = ConfigUtils.getColorStateList(context, obtainStyledAttributes, 5);
		this.primary = androidx.appcompat.widget.r_2.b(context, obtainStyledAttributes.getResourceId(7, 0));
		androidx.appcompat.widget.r_2.b(context, obtainStyledAttributes.getResourceId(6, 0));
		this.secondary = androidx.appcompat.widget.r_2.b(context, obtainStyledAttributes.getResourceId(8, 0));
		new Paint().setColor(colors.getDefaultColor());
		obtainStyledAttributes.recycle();
	}

	public TaggedHolder(androidx.window.layout.s_2 observer) {
		this.kind = 6;
		this.primary = observer;
		this.secondary = new ReentrantLock();
		// The WeakHashMap lets an activity's entry go once nothing else references the activity.
		// secondary guards the map.
		this.tertiary = new WeakHashMap();
	}

	/**
	 * Adding the same fragment twice throws. The add is synchronized on the list, the same lock
	 * getAddedFragments copies under.
	 */
	public void addFragment(Fragment fragment) {
		if (((ArrayList) this.primary).contains(fragment)) {
			throw new IllegalStateException("Fragment already added: " + fragment);
		}
		synchronized (((ArrayList) this.primary)) {
			((ArrayList) this.primary).add(fragment);
		}
		fragment.mAdded = true;
	}

	/**
	 * Every tracked animator gets the same listener from tertiary.
	 */
	public void trackAnimator(int[] attrs, ValueAnimator va) {
		SummaryProvider summaryProvider = new SummaryProvider(attrs, va);
		va.addListener((AnimatorCallbacks) this.tertiary);
		((ArrayList) this.primary).add(summaryProvider);
	}

	public void executeOnBackground(Runnable runnable) {
		((SerialExecutor) this.primary).execute(runnable);
	}

	/**
	 * A null entry left by makeInactive returns null, the same as an absent key.
	 */
	public Fragment findActiveFragment(String who) {
		FragmentStateManager stateManager = (FragmentStateManager) ((HashMap) secondary).get(who);
		if (stateManager != null) {
			return stateManager.mFragment;
		}
		return null;
	}

	@Override
	public String toString() {
		switch (kind) {
			case 5: {
				// Only non-null parts appear, so with none of them the result is the prefix
				// followed by " }".
				StringBuilder sb = new StringBuilder("NavDeepLinkRequest{");
				Uri uri = (Uri) primary;
				if (uri != null) {
					sb.append(" uri=");
					sb.append(uri.toString());
				}
				String str = (String) secondary;
				if (str != null) {
					sb.append(" action=");
					sb.append(str);
				}
				String str2 = (String) tertiary;
				if (str2 != null) {
					sb.append(" mimetype=");
					sb.append(str2);
				}
				sb.append(" }");
				return sb.toString();
			}
			default: {
				return super.toString();
			}
		}
	}

	@Override
	public void clearViewTransition() {
		((View) primary).clearAnimation();
		((ViewGroup) secondary).endViewTransition((View) primary);
		((androidx.fragment.app.e_2) tertiary).d();
	}

	/**
	 * Checks each active fragment's mWho and, on a mismatch, searches its child fragments. The
	 * first match wins, and null entries are skipped.
	 */
	public Fragment findFragment(String str) {
		for (FragmentStateManager stateManager : (Collection<FragmentStateManager>) ((HashMap) secondary).values()) {
			if (stateManager != null) {
				Fragment fragment = stateManager.mFragment;
				if (!str.equals(fragment.mWho)) {
					fragment = fragment.mChildFragmentManager.mFragmentStore.findFragment(str);
				}
				if (fragment != null) {
					return fragment;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a new list that leaves out the null placeholders makeInactive keeps.
	 */
	public ArrayList getActiveFragments() {
		ArrayList arrayList = new ArrayList();
		for (FragmentStateManager stateManager : (Collection<FragmentStateManager>) ((HashMap) secondary).values()) {
			if (stateManager != null) {
				arrayList.add(stateManager);
			}
		}
		return arrayList;
	}

	/**
	 * Returns the color state list at the given index, resolving a referenced resource first.
	 *
	 * @param index the index of the attribute to retrieve
	 * @return the color state list
	 */
	public ColorStateList getColorStateList(int index) {
		// A resource reference is loaded through the context. An inline value, or a null lookup
		// result, falls back to the TypedArray.
		int resourceId;
		TypedArray typedArray = (TypedArray) this.secondary;
		if (!typedArray.hasValue(index) || (resourceId = typedArray.getResourceId(index, 0)) == 0) {
			return typedArray.getColorStateList(index);
		}
		Object lock = CompatResources.colorCacheLock;
		ColorStateList colorStateList = ((Context) this.primary).getColorStateList(resourceId);
		return colorStateList != null ? colorStateList : typedArray.getColorStateList(index);
	}

	public Drawable getDrawable(int index) {
		int resourceId;
		TypedArray typedArray = (TypedArray) this.secondary;
		// Only a resource reference goes through CompatResources. Inline values come straight from
		// the TypedArray.
		if (!typedArray.hasValue(index) || (resourceId = typedArray.getResourceId(index, 0)) == 0) {
			return typedArray.getDrawable(index);
		}
		return CompatResources.getDrawable((Context) this.primary, resourceId);
	}

	public Drawable getCachedDrawable(int index) {
		int resourceId;
		// Unlike getDrawable, this returns null when the attribute is absent or holds no resource
		// reference.
		if (((TypedArray) this.secondary).hasValue(index) && (resourceId = ((TypedArray) this.secondary).getResourceId(index, 0)) != 0) {
			AppCompatDrawableManager manager = AppCompatDrawableManager.get();
			Context context = (Context) this.primary;
			Drawable drawable;
			synchronized (manager) {
				drawable = manager.mResourceManager.getDrawable(context, resourceId, true);
			}
			return drawable;
		}

		return null;
	}

	public Typeface getFont(int index, int style, F_2 fontCallback) {
		int resourceId = ((TypedArray) this.secondary).getResourceId(index, 0);
		if (resourceId != 0) {
			// The TypedValue is created on first use and reused on later calls.
			if (((TypedValue) this.tertiary) == null) {
				this.tertiary = new TypedValue();
			}
			Object lock = FontResources.fontCacheLock;
			Context context = (Context) this.primary;
			// A restricted context yields null, as a missing reference does.
			if (!context.isRestricted()) {
				return FontResources.getFont(context, resourceId, (TypedValue) this.tertiary, style, fontCallback, true);
			}
		}
		return null;
	}

	public List getAddedFragments() {
		List fragments;
		// The empty case returns an immutable shared list, so callers must not modify the result.
		if (((ArrayList) this.primary).isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		// The copy is a snapshot, so callers can iterate it while fragments are being added.
		synchronized (((ArrayList) this.primary)) {
			fragments = new ArrayList((ArrayList) this.primary);
		}
		return fragments;
	}

	/** Get the SystemIdInfo associated with a WorkSpec ID. Returns {@code null} if it doesn't exist. */
	public SystemIdInfo querySystemIdInfo(String workSpecId) {
		PooledQuery statement = PooledQuery.acquire(
				"SELECT `SystemIdInfo`.`work_spec_id` AS `work_spec_id`, "
						+ "`SystemIdInfo`.`system_id` AS `system_id` "
						+ "FROM SystemIdInfo "
						+ "WHERE work_spec_id=?",
				1);
		// A null id binds SQL NULL. Since work_spec_id=NULL never matches, the result is null.
		if (workSpecId == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(workSpecId, 1);
		}
		Database workDatabase = (WorkDatabase_Impl) this.primary;
		workDatabase.assertNotMainThread();
		SystemIdInfo systemIdInfo = null;
		Cursor query = workDatabase.query(statement);
		try {
			int columnIndexWorkSpecId = ConfigUtils.getColumnIndexOrThrow(query, "work_spec_id");
			int columnIndexSystemId = ConfigUtils.getColumnIndexOrThrow(query, "system_id");
			// Only the first row is read.
			if (query.moveToFirst()) {
				String id = query.getString(columnIndexWorkSpecId);
				int systemId = query.getInt(columnIndexSystemId);
				systemIdInfo = new SystemIdInfo(id, systemId);
			}
			return systemIdInfo;
		} finally {
			query.close();
			statement.release();
		}
	}

	/** Insert SystemIdInfo associated with a WorkSpec ID. */
	public void insertSystemIdInfo(SystemIdInfo systemIdInfo) {
		Database workDatabase = (WorkDatabase_Impl) this.primary;
		workDatabase.assertNotMainThread();
		// The insert is kept only if setTransactionSuccessful runs. An exception ends the
		// transaction without it.
		workDatabase.beginTransaction();
		try {
			((InsertAdapter) this.secondary).insert(systemIdInfo);
			workDatabase.setTransactionSuccessful();
		} finally {
			workDatabase.endTransaction();
		}
	}

	public void makeActive(FragmentStateManager graph) {
		Fragment fragment = graph.mFragment;
		String str = fragment.mWho;
		HashMap<String, FragmentStateManager> hashMap = (HashMap) this.secondary;
		// An existing non-null entry for this mWho is kept, so the call does nothing. A null
		// placeholder is replaced.
		if (hashMap.get(str) != null) {
			return;
		}
		hashMap.put(fragment.mWho, graph);
		if (FragmentManager.isLoggingEnabled(2)) {
			Log.v("FragmentManager", "Added fragment to active set " + fragment);
		}
	}

	public void makeInactive(FragmentStateManager graph) {
		Fragment fragment = graph.mFragment;
		// Retained fragments are also removed from the view model in tertiary.
		if (fragment.mRetainInstance) {
			((FragmentManagerViewModel) this.tertiary).removeRetainedFragment(fragment);
		}
		// The key is mapped to null rather than removed. The log line appears only if an entry was
		// present.
		if (((HashMap) this.secondary).put(fragment.mWho, null) != null && FragmentManager.isLoggingEnabled(2)) {
			Log.v("FragmentManager", "Removed fragment from active set " + fragment);
		}
	}

	/**
	 * Stores the new layout for the activity and, unless it is unchanged, passes it to the
	 * callbacks registered for that activity.
	 *
	 * @param activity the activity whose layout changed
	 * @param info the current layout of its window
	 */
	public void onWindowLayoutChanged(Activity activity, WindowLayoutInfo info) {
		ReentrantLock lock = (ReentrantLock) this.secondary;
		// Only the map check and update hold the lock, and callbacks run after it is released. An
		// equal stored layout returns early and notifies no one.
		lock.lock();
		WeakHashMap layouts = (WeakHashMap) this.tertiary;
		try {
			if (info.equals((WindowLayoutInfo) layouts.get(activity))) {
				return;
			}
			WindowLayoutInfo previous = (WindowLayoutInfo) layouts.put(activity, info);
		} finally {
			lock.unlock();
		}
		// Iteration runs over a copy-on-write snapshot, so registrations that change meanwhile do
		// not throw.
		for (androidx.window.layout.t_2 wrapper : (CopyOnWriteArrayList<androidx.window.layout.t_2>) ((androidx.window.layout.u_2) ((androidx.window.layout.s_2) this.primary).b).b) {
			if (!wrapper.a.equals(activity)) {
				continue;
			}
			wrapper.c = info;
			wrapper.b.accept(info);
		}
	}

	public void postLifecycleUpdate(androidx.lifecycle.g_2 event) {
		// A job that is still stored runs synchronously before the next one is queued, and the new
		// job goes to the front of the handler queue.
		androidx.lifecycle.s_2 job = (androidx.lifecycle.s_2) tertiary;
		if (job != null)
			job.run();

		job = new androidx.lifecycle.s_2((LifecycleRegistry) primary, event);
		tertiary = job;
		((Handler) secondary).postAtFrontOfQueue(job);
	}

	/**
	 * The TypedArray must not be read through this holder after this call.
	 */
	public void recycleArray() {
		((TypedArray) secondary).recycle();
	}

	/** Delete the SystemIdInfo associated with a WorkSpec ID. */
	public void deleteSystemIdInfo(String workSpecId) {
		Database workDatabase = (WorkDatabase_Impl) this.primary;
		workDatabase.assertNotMainThread();
		SharedStatement preparedStmtsCache = (WorkStatement) this.tertiary;
		// The shared statement is released in finally even if the delete throws. The delete
		// commits only when it completes.
		CompiledStatement statement = preparedStmtsCache.acquire();
		if (workSpecId == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(workSpecId, 1);
		}
		workDatabase.beginTransaction();
		try {
			statement.executeUpdateDelete();
			workDatabase.setTransactionSuccessful();
		} finally {
			workDatabase.endTransaction();
			preparedStmtsCache.release(statement);
		}
	}

	/**
	 * Gets log file length.
	 *
	 * @return long
	 */
	public long getLogFileSize() {
		// Any exception reports 0, the same as an absent or empty file.
		try {
			final File extRoot = ((Context) tertiary).getExternalFilesDir(null);
			final File fileToLog = new File(extRoot, "/" + (String) primary);
			return fileToLog.length();

		} catch (Exception ignore) {
		}
		return 0;
	}

	/**
	 * Writes debug logs to file.
	 *
	 * @param message String
	 */
	public void writeDebugLog(String message) {
		FileWriter fwriter = null;
		try {
			int iSdkNumber = android.os.Build.VERSION.SDK_INT;
			String szDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss"));
			File extRoot = ((Context) tertiary).getExternalFilesDir(null);
			File fileToLog = new File(extRoot, "/" + (String) primary);
			long szFsize = 0;
			if (fileToLog.exists()) szFsize = fileToLog.length();

			// The limit is 50 * 1024 * 1024 = 52,428,800 bytes. Once the file reaches it, every
			// later message is dropped.
			if (szFsize >= (50 * 1024 * 1024)) {
				//
				// If file is bigger than 50MB, then do nothing.
				//
				return;

			} else {
				fwriter = new FileWriter(fileToLog, true);

				if (szFsize == 0) {
					//
					// If it has no data yet, write some log header data.
					//
					fwriter.write("; ---------------------------------------------------------------" + "\r\n");
					fwriter.write("; " + "File Title    : " + secondary + "\r\n");
					fwriter.write(";" + "\r\n");
					fwriter.write("; " + "Manufacturer  : " + Build.MANUFACTURER + "\r\n");
					fwriter.write("; " + "Model         : " + Build.MODEL + "\r\n");
					fwriter.write("; " + "Product       : " + Build.PRODUCT + "\r\n");
					fwriter.write("; " + "Android       : " + Build.VERSION.RELEASE + "\r\n");
					fwriter.write("; " + "Build Number  : " + Build.DISPLAY + "\r\n");
					fwriter.write("; " + "Security Patch: " + Build.VERSION.SECURITY_PATCH + "\r\n");
					fwriter.write("; " + "SDK Number    : " + iSdkNumber + "\r\n");
					fwriter.write("; ---------------------------------------------------------------" + "\r\n");
				}

				// Line breaks are stripped so each entry stays on one line as epoch seconds,
				// yyyyMMdd-HH:mm:ss, then the message. An empty message still writes a blank line.
				if (message.length() > 0) {
					message = message.replace("\n", "").replace("\r", "");
					fwriter.write((System.currentTimeMillis() / 1000) + ",");
					fwriter.write(szDate + ",");
					fwriter.write(message);
				}

				fwriter.write("\r\n");
				fwriter.flush();
				fwriter.close();
				Log.d("LTM", "DebugLog -> " + message);
			}
		} catch (FileNotFoundException e) {
			Log.d("LTM", "DebugLog e=" + e.getMessage());
			if (fwriter != null) {
				try {
					fwriter.close();
				} catch (IOException ioe) {
				}
			}
		} catch (IOException e) {
			Log.d("LTM", "DebugLog e=" + e.getMessage());
			if (fwriter != null) {
				try {
					fwriter.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

}
