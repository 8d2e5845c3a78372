package jp.co.dalteza.stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import jp.co.dalteza.provider.Database;
import jp.co.dalteza.provider.EntrySchema;
import jp.co.dalteza.provider.TableContentProvider;
import jp.co.dalteza.store.NwMediaStore;

/**
 * Stand-in for the network media provider, another program on a device (authority
 * jp.co.dalteza.providers.NwMediaProvider, see store/NwMediaStore), missing here; for runs and
 * tests under Robolectric only.
 * <p>
 * Keeps NwMediaStore's five tables (service_information, media_group, nw_images, nw_video,
 * nw_audio), made from NwMediaStore's schemas, in an in-memory SQLite database that lives as long
 * as the provider instance, served through the library's TableContentProvider
 * (content://AUTHORITY/table and /table/#). The other forms NwMediaStore sends go to the table
 * itself, as the real provider leaves it once a plug-in service has done the work; no plug-in
 * service is asked here:
 * <ul>
 * <li>query table/sync: the table's rows (no synchronization runs)</li>
 * <li>insert table/action_to_service/SERVICE_TYPE: the row, with service_type SERVICE_TYPE</li>
 * <li>update and delete table/action_to_service[/SERVICE_TYPE]: the rows the selection picks</li>
 * </ul>
 * Register it in a test or in the start (test code, not the app's manifest):
 * <pre>
 * Robolectric.setupContentProvider(NwMediaProviderStub.class, NwMediaStore.AUTHORITY);
 * </pre>
 */
public class NwMediaProviderStub extends TableContentProvider {
	@Override
	protected void openDatabase() {
		// name null: an in-memory database
		setDatabase(new Database(getContext(), null, 1) {
			@Override
			public EntrySchema[] getEntrySchema() {
				return NwMediaStore.NW_ALL_ENTRY_SCHEMAS;
			}

			@Override
			public String[] getTableName() {
				return null;
			}

			@Override
			public String[] getMimeSubType() {
				return null;
			}
		});

		for (EntrySchema schema : NwMediaStore.NW_ALL_ENTRY_SCHEMAS) {
			addMapping(NwMediaStore.AUTHORITY, schema.getTableName(), schema.getTableName(), schema);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return super.query(tableUri(uri), projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() > 2 && NwMediaStore.URI_SEGMENT_ACT_TO_SERVICE.equals(segments.get(1))) {
			values = new ContentValues(values);
			values.put(NwMediaStore.NwMediaColumns.SERVICE_TYPE, segments.get(2));
		}
		return super.insert(tableUri(uri), values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return super.update(tableUri(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return super.delete(tableUri(uri), selection, selectionArgs);
	}

	/**
	 * table/sync and table/action_to_service[/...] give the table's Uri; table and table/# stay.
	 */
	private static Uri tableUri(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() > 1 && !TextUtils.isDigitsOnly(segments.get(1))) {
			return Uri.parse("content://" + NwMediaStore.AUTHORITY + "/" + segments.get(0));
		}
		return uri;
	}
}
