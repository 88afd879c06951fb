/*
 * Pulls catalogue changes from a server and writes them into the local SQLite tables, in as many
 * rounds as the server's stamps call for. updateDatabase posts a GetDatabaseData task to
 * workerThreadHandler, which POSTs the stored last-update stamp. The JSON reply is split into
 * category, product and media arrays, and each array is posted back as its own writer task, with
 * categories first and media last. The updateFinished field carries the round's outcome to the
 * step that ends the round, which either stores the stamps, sends DATABASE_UPDATED and stops the
 * service, or calls updateDatabase again. Failures send DATABASE_UPDATED_ERROR instead.
 */
package dk.alririo.platforms.bmp.services;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.R;
import dk.alririo.platforms.bmp.db.CategoriesTableDbAdapter;
import dk.alririo.platforms.bmp.db.CategoriesToMediaTableAdapter;
import dk.alririo.platforms.bmp.db.ExercisesTableAdapter;
import dk.alririo.platforms.bmp.db.IDbRelationAdapter;
import dk.alririo.platforms.bmp.db.MediaTableAdapter;
import dk.alririo.platforms.bmp.db.ProductsToCategoriesTableAdapter;
import dk.alririo.platforms.bmp.db.ProductsToMediaTableAdapter;
import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.CategoryModel;
import dk.alririo.platforms.bmp.models.ExerciseModel;
import dk.alririo.platforms.bmp.models.MediaModel;
import dk.alririo.platforms.bmp.models.StandardRelationModel;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.acra.ACRA;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldSyncDatabaseService extends AbstractDatabaseUpdateService<OldSyncDatabaseService> {

	/**
	 * Written by the reply handler in GetDatabaseData before it posts the writer tasks, and read
	 * later by UpdateMediaTable. It is true when serverDate is at most one hour after lastUpdated.
	 */
	private Boolean updateFinished = false;

	@Override
	public void clearQueue() {
	}

	@Override
	public void updateDatabase() {
		// The fetch runs on the worker handler, and its reply posts the writer tasks back to that
		// same handler.
		GetDatabaseData databaseDataRunnable = new GetDatabaseData(this);		
		workerThreadHandler.post(databaseDataRunnable);
	}

	@Override
	public void updateDatabase(int serviceId, int featureId) {
	}

	@Override
	public void updateDatabase(boolean withMediaUploadBroadcast) {
	}

	@Override
	public void updateDatabase(boolean withMediaUploadBroadcast, int serviceId, int featureId) {
	}

	
	@Override
	protected OldSyncDatabaseService getBindedService() {
		return this;
	}

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" stamp as GMT into epoch milliseconds. A value that fails to
	 * parse is logged and yields 0, so in the hour test it counts as the oldest possible time.
	 */
	private long getParsedData(String dataValue) {
		long time = 0;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date d = format.parse(dataValue);
			time = d.getTime();

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Writes the categories array, with subcategory links and product and media relations, in one
	 * transaction. Before that it puts two fixed entries, for own exercises and trainings, in
	 * front of the server's list.
	 */
	private static class UpdateCategoriesTable implements Runnable {
		private JSONArray data;
		private Context c;

		public UpdateCategoriesTable(JSONArray data, Context c) {
			this.data = data;
			this.c = c;
		}

		@Override
		public void run() {
			if (c != null) {
				CategoriesTableDbAdapter adapter = new CategoriesTableDbAdapter(c);
				ProductsToCategoriesTableAdapter prodToCatAdapter = new ProductsToCategoriesTableAdapter(c);
				CategoriesToMediaTableAdapter mediaToCatAdapter = new CategoriesToMediaTableAdapter(c);

				adapter.openWritableDatabase();
				// The relation adapters reuse the database opened by adapter, so their deletes and
				// inserts fall under the transaction begun on adapter below.
				prodToCatAdapter.setDb(adapter.getDb());
				mediaToCatAdapter.setDb(adapter.getDb());
				
				// add static and virtual categories (series of trainings and own exercise) 
				try {
					// Each fixed entry uses its type value as its id, which is how later checks
					// recognise it by server id. Sort orders -1 and -2 keep both entries ahead of
					// server categories, whose default order starts at 1.
					JSONObject obj = new JSONObject();
					obj.put("id", CategoryModel.CategoryType.EXERCISE.getType());
					obj.put("type", CategoryModel.CategoryType.EXERCISE.getType());
					obj.put("name", c.getString(R.string.own_exercises_category_label));
					obj.put("description", c.getString(R.string.own_exercises_category_description));
					obj.put("sortOrder", -1);
	
					JSONObject obj1 = new JSONObject();
					obj1.put("id", CategoryModel.CategoryType.TRAINING.getType());
					obj1.put("type", CategoryModel.CategoryType.TRAINING.getType());
					obj1.put("name", c.getString(R.string.trainings));
					obj1.put("description", c.getString(R.string.trainings_category_description));
					obj1.put("sortOrder", -2);
	
					JSONArray newData = new JSONArray();
					newData.put(obj);
					newData.put((obj1));
					
					// Server entries land after the two fixed ones, so their positions shift by
					// two. For example, three server categories without sortOrder get 3, 4 and 5
					// from the i + 1 default below.
					for (int k = 0; k < data.length(); k++) {
						newData.put(data.get(k));
					}
					
					data = newData;
				} catch (JSONException je) {
					// If building the fixed entries throws, data stays as the server list alone
					// and the write still goes ahead.
					je.printStackTrace();
				}
				
				adapter.beginTransaction();

				try {

					CategoryModel model = null;
					JSONObject j = null;

					for (int i = 0; i < data.length(); i++) {

						// Each entry has its own catch. A missing id, name or description throws
						// JSONException, which is reported silently and skips only that entry
						// while the transaction continues.
						try {

							model = new CategoryModel();
							j = data.getJSONObject(i);

							model.setServerId(j.getLong("id"));
							model.setName(j.getString("name"));

							// A JSON null reads back from getString as the text "null", and in
							// that case the description is left unset.
							if (!j.getString("description").equals("null"))
								model.setDescription(j.getString("description"));

							model.setSortOrder(j.has("sortOrder") ? j.getInt("sortOrder") : i + 1);
							// A missing type falls back to STANDARD.
							model.setType(j.has("type") ? j.getInt("type") : CategoryModel.CategoryType.STANDARD.getType());

							// delete old relations, except for the virtual categories
							// (own exercises or trainings)
							if (model.getServerId() != CategoryModel.CategoryType.EXERCISE.getType() && model.getServerId() != CategoryModel.CategoryType.TRAINING.getType() && model.getServerId() != 0) {
								// Old links are cleared before this entry is written, so the
								// subcategories, products and mediainfos in this reply replace
								// what an earlier round stored rather than adding to it.
								adapter.updateRowParentTag(model.getServerId(), null);
								prodToCatAdapter.deleteRow(model.getServerId(), null);
								mediaToCatAdapter.deleteRow(model.getServerId(), null);
							}

							// A deleted flag removes the category row and skips everything else
							// for that entry, including the rebuild of its links.
							if (j.has("deleted") && j.getBoolean("deleted")) {
								adapter.deleteRow(model.getServerId());
							} else {

								if (model.getServerId() != 0) {
									try {
										// Inserts first. A constraint conflict means the id is
										// already stored, so that row is updated instead, and an
										// id sent again in a later round updates in place.
										adapter.insertRow(model);
									} catch (SQLiteConstraintException e) {
										e.printStackTrace();
										adapter.updateRow(model, false);
									}
								}

								if (j.has("subcategories") && model.getServerId() != 0) {
									JSONArray subcategories = j.getJSONArray("subcategories");

									for (int k = 0; k < subcategories.length(); k++) {
										JSONObject subcat = subcategories.getJSONObject(k);
										try {
											// A subcategory entry is read only for its id and
											// optional sortOrder. On a conflict, only
											// updateRowParentTagSortOrder is applied to the
											// existing row.
											CategoryModel subcatModel = new CategoryModel();
											subcatModel.setServerId(subcat.getLong("id"));
											subcatModel.setParentTagId(model.getServerId());
											subcatModel.setSortOrder(subcat.has("sortOrder") ? subcat.getInt("sortOrder") : k + 1);
											try {
												adapter.insertRow(subcatModel);
											} catch (SQLiteConstraintException e) {
												e.printStackTrace();
												adapter.updateRowParentTagSortOrder(subcatModel);
											}
										} catch (JSONException e) {
											e.printStackTrace();
											ACRA.getErrorReporter().handleSilentException(e);
										}
									}
								}

								if (j.has("products")) {
									JSONArray products = j.getJSONArray("products");

									for (int p = 0; p < products.length(); p++) {
										JSONObject prod = products.getJSONObject(p);
										try {
											// The default sort order is the 1-based position in
											// the products array. insertRelation reads sortOrder
											// again itself, so this value is used only when the
											// entry has none.
											insertRelation(prod, model.getServerId(), prod.has("sortOrder") ? prod.getInt("sortOrder") : p + 1, prodToCatAdapter);
										} catch (JSONException e) {
											e.printStackTrace();
											ACRA.getErrorReporter().handleSilentException(e);
										}
									}
								}
								if (j.has("mediainfos")) {
									JSONArray mediainfos = j.getJSONArray("mediainfos");

									for (int m = 0; m < mediainfos.length(); m++) {
										JSONObject media = mediainfos.getJSONObject(m);
										try {
											insertRelation(media, model.getServerId(), media.has("sortOrder") ? media.getInt("sortOrder") : m + 1, mediaToCatAdapter);
										} catch (JSONException e) {
											e.printStackTrace();
											ACRA.getErrorReporter().handleSilentException(e);
										}
									}
								}

							}

						} catch (JSONException s) {
							s.printStackTrace();
							ACRA.getErrorReporter().handleSilentException(s);
						}
					}

					// Reached unless a DatabaseNotOpenedException escaped the loop. Per-entry JSON
					// errors do not stop the transaction from being marked successful.
					adapter.setTranasactionSuccessfull();

				} catch (DatabaseNotOpenedException e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
				} finally {
					// Ending the transaction and closing the database run on every path, the catch
					// included.
					adapter.endTransaction();
					adapter.closeDatabase();
				}
			}
		}

		private void insertRelation(JSONObject j, long parentId, int toReplaceSortOrder, IDbRelationAdapter<StandardRelationModel> relationAdapter) throws JSONException,
				DatabaseNotOpenedException {
			StandardRelationModel model = new StandardRelationModel();
			model.parentId = parentId;
			// The id is read with getInt here, so relation ids in the categories task must fit in
			// an int.
			model.elementId = j.getInt("id");
			model.sortOrder = j.has("sortOrder") ? j.getInt("sortOrder") : toReplaceSortOrder;
			relationAdapter.insertRow(model);
		}
	}

	/**
	 * Stores each product as an exercise row whose productId equals its server id and whose type
	 * is 0. Its media links are rebuilt from the reply, while its category links are rebuilt by
	 * the categories task except on deletion.
	 */
	private class UpdateProductsTable implements Runnable {
		private JSONArray data;
		private Context c;

		public UpdateProductsTable(JSONArray data, Context c) {
			this.data = data;
			this.c = c;

		}

		@Override
		public void run() {
			if (c != null) {
				ExercisesTableAdapter adapter = new ExercisesTableAdapter(c);
				ProductsToCategoriesTableAdapter prodToCatAdapter = new ProductsToCategoriesTableAdapter(c);
				ProductsToMediaTableAdapter prodToMediaAdapter = new ProductsToMediaTableAdapter(c);

				adapter.openWritableDatabase();
				prodToCatAdapter.setDb(adapter.getDb());
				// Both relation adapters share the exercises database, so every write below joins
				// one transaction.
				prodToMediaAdapter.setDb(adapter.getDb());

				adapter.beginTransaction();

				try {
					ExerciseModel model = null;
					JSONObject j = null;

					for (int i = 0; i < data.length(); i++) {

						try {
							model = new ExerciseModel();
							j = data.getJSONObject(i);

							model.serverId = j.getLong("id");
							model.productId = model.serverId;
							model.name = j.getString("name");
							if (!j.getString("description").equals("null"))
								model.desc = j.getString("description");

							model.type = 0;

							// delete old relations
							prodToMediaAdapter.deleteRow(model.serverId, null);

							// Old media links were removed just above for every entry, deleted or
							// not, so a kept product ends with exactly the mediainfos in this
							// reply. A deleted product also loses its category links, matched on
							// the second, product argument.
							if (j.has("deleted") && j.getBoolean("deleted")) {
								adapter.deleteRow(model.serverId);
								prodToCatAdapter.deleteRow(null, model.serverId);

							} else {

								try {
									adapter.insertRow(model);
								} catch (SQLiteConstraintException e) {
									adapter.updateRow(model);
									e.printStackTrace();
								}

								if (j.has("mediainfos")) {
									JSONArray mediainfos = j.getJSONArray("mediainfos");

									for (int m = 0; m < mediainfos.length(); m++) {

										try {
											// Falls back to the 1-based position when the entry
											// has no sortOrder.
											insertRelation(mediainfos.getJSONObject(m), model.serverId, mediainfos.getJSONObject(m).has("sortOrder") ? mediainfos.getJSONObject(m)
													.getInt("sortOrder") : m + 1, prodToMediaAdapter);
										} catch (JSONException e) {
											e.printStackTrace();
											ACRA.getErrorReporter().handleSilentException(e);
										}
									}
								}

							}
						} catch (JSONException s) {
							s.printStackTrace();
							ACRA.getErrorReporter().handleSilentException(s);
						}
					}

					adapter.setTranasactionSuccessfull();

				} catch (DatabaseNotOpenedException e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
				} finally {
					adapter.endTransaction();
					adapter.closeDatabase();
				}
			}
		}

		private void insertRelation(JSONObject j, long parentId, int toReplaceSortOrder, IDbRelationAdapter<StandardRelationModel> relationAdapter) throws JSONException,
				DatabaseNotOpenedException {
			StandardRelationModel model = new StandardRelationModel();
			model.parentId = parentId;
			// Unlike the categories task, this reads the id as a long.
			model.elementId = j.getLong("id");
			model.sortOrder = j.has("sortOrder") ? j.getInt("sortOrder") : toReplaceSortOrder;
			relationAdapter.insertRow(model);
		}
	}

	/**
	 * Stores media metadata rows. As the last task posted in a round, it also records the round's
	 * lastUpdated and then either finishes the sync or starts the next round.
	 */
	private class UpdateMediaTable implements Runnable {
		private JSONArray data;
		private String mediaDownloadUrl = "";
		private String lastUpdated;
		/**
		 * Created per task with what DATABASE_UPDATED, and sent only if this task ends the sync.
		 */
		Message m = Message.obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATED, 0, 0);
		private Context c;

		public UpdateMediaTable(JSONArray data, String mediaDownloadUrl, String lastUpdated, Context c) {
			this.data = data;
			this.mediaDownloadUrl = mediaDownloadUrl;
			this.lastUpdated = lastUpdated;
			this.c = c;
		}

		@Override
		public void run() {
			if (c != null) {
				MediaTableAdapter mediaAdapter = new MediaTableAdapter(c);
				mediaAdapter.openWritableDatabase();
				mediaAdapter.beginTransaction();

				try {
					MediaModel model = null;
					JSONObject j = null;

					for (int i = 0; i < data.length(); i++) {

						try {
							model = new MediaModel();
							j = data.getJSONObject(i);

							model.serverId = j.getLong("id");
							model.type = j.getString("type");
							// The stored name is the id, an underscore and the part of the name
							// before the first dot. For example, id 42 with "intro.v2.mp4" gives
							// "42_intro". A name with no dot, or one starting with a dot, is kept
							// whole, because indexOf must be above 0.
							model.name = model.serverId + "_"
									+ (j.getString("name").indexOf(".") > 0 ? j.getString("name").substring(0, j.getString("name").indexOf(".")) : j.getString("name"));
							model.binarychecksum = j.getString("binarychecksum");
							model.contentURL = "";
							// The download URL is the reply's mediabaseurl text with the id
							// appended, such as the base followed by "42".
							model.downloadURL = mediaDownloadUrl + model.serverId;
							model.size = j.getInt("size");

							// A deleted entry still needs type, name, binarychecksum and size to
							// parse, or it is skipped before reaching the delete.
							if (j.has("deleted") && j.getBoolean("deleted")) {
								mediaAdapter.deleteRow(model.serverId);
							} else {
								try {
									mediaAdapter.insertRow(model);
								} catch (SQLiteConstraintException e) {
									mediaAdapter.updateRow(model, false);
									e.printStackTrace();
								}
							}
						} catch (JSONException s) {
							s.printStackTrace();
							ACRA.getErrorReporter().handleSilentException(s);
						}
					}

					mediaAdapter.setTranasactionSuccessfull();

				} catch (DatabaseNotOpenedException e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
					// The error message is sent and run returns before lastUpdated is stored, so
					// the next sync fetches this round again. The finally block still ends and
					// closes the database.
					sendMessage(Message.obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATED_ERROR, 0, 0));
					return;
				} finally {
					mediaAdapter.endTransaction();
					mediaAdapter.closeDatabase();
				}

				// The media rows are committed, so the round's lastUpdated is stored now. A round
				// that is not finished re-enters updateDatabase, which posts a new fetch with it.
				BmpApplication.getInstance().setLastUpdate(lastUpdated);
				// This flag was set by the reply handler before it posted this task.
				if (updateFinished) {
					BmpApplication app = BmpApplication.getInstance();
					app.setDeviceLastUpdate(System.currentTimeMillis());
					sendMessage(m);
					stopSelf();
				} else {
					// Starts another round. Its GetDatabaseData sends the lastUpdated stored just
					// above.
					updateDatabase();
				}
			}
		}
	}

	/**
	 * Sends the stored stamp to the update service and turns the JSON reply into writer tasks or a
	 * final message.
	 */
	private class GetDatabaseData implements Runnable {
		private Context c;

		public GetDatabaseData(Context _c) {
			c = _c;
		}

		@Override
		public void run() {
			// what DATABASE_UPDATED_ERROR is sent on every failure path. what DATABASE_UPDATED is sent only when a round completes.
			Message m = Message.obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATED_ERROR, 0, 0);

			try {

				BmpApplication app = BmpApplication.getInstance();

				String lastUpdate = app.getLastUpdate();
				// The body is one strDate field holding the stored stamp. org.json accepts the
				// single-quoted text, and toString writes it back out with double quotes.
				JSONObject toPostObject = new JSONObject("{'strDate':'" + lastUpdate + "'}");

				AsyncHttpClient poster = new AsyncHttpClient();
				// A PersistentCookieStore lets cookies kept from earlier responses go out with
				// this request.
				poster.setCookieStore(new PersistentCookieStore(c));

				StringEntity httpStringEntity = new StringEntity(toPostObject.toString());

				Log.v("url:", app.getDatabaseUpdateServicePath());
				Log.v("postObject:", toPostObject.toString());

				// The post is asynchronous: run returns at once, and the handler callbacks below
				// do the rest.
				poster.post(c, app.getDatabaseUpdateServicePath(), httpStringEntity, "application/json", new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject databaseData) {

						JSONArray data = null;
						Message m = Message.obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATED_ERROR, 0, 0);

						try {
							if (databaseData != null) {
								// Both stamps are required. Without them, the error message is
								// sent and nothing is written.
								if (databaseData.has("serverDate") && databaseData.has("lastUpdated")) {

									// lastUpdated is stored only once the round's data is
									// written, so a failed round is fetched again.
									String lastUpdated = databaseData.getString("lastUpdated");
									long last = getParsedData(lastUpdated);
									long server_date = getParsedData(databaseData.getString("serverDate"));
									// more than an hour behind the server: another round is needed
									if ((server_date - last) > 3600000) {
										// For example, a serverDate 90 minutes after lastUpdated
										// gives 5,400,000, which is over 3,600,000 and leaves the
										// round unfinished. A gap of exactly 60 minutes gives
										// 3,600,000 and counts as finished.
										updateFinished = false;

									} else {
										updateFinished = true;
									}

									if (databaseData.has("categories")) {
										data = databaseData.getJSONArray("categories");
										// The writer tasks are given the application context
										// rather than the context this task holds.
										workerThreadHandler.post(new UpdateCategoriesTable(data, getApplicationContext()));

									}

									if (databaseData.has("products")) {
										data = databaseData.getJSONArray("products");
										workerThreadHandler.post(new UpdateProductsTable(data, getApplicationContext()));

									}

									if (databaseData.has("mediainfos")) {
										data = databaseData.getJSONArray("mediainfos");
										// A payload with mediainfos but no mediabaseurl throws
										// here. Categories and products are already posted, and
										// failure message DATABASE_UPDATED_ERROR is sent; the old
										// lastUpdated stays, so the round is fetched again.
										workerThreadHandler.post(new UpdateMediaTable(data, databaseData.getString("mediabaseurl"), lastUpdated, getApplicationContext()));

									} else if (updateFinished) {
										// With no media in the reply, the round ends here. These
										// are the same steps UpdateMediaTable takes, but they run
										// in this callback rather than after the posted writer
										// tasks.
										BmpApplication app = BmpApplication.getInstance();
										app.setLastUpdate(lastUpdated);
										app.setDeviceLastUpdate(System.currentTimeMillis());
										m = Message.obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATED, 0, 0);
										OldSyncDatabaseService.this.sendMessage(m);
										stopSelf();
									} else {
										// Not finished and no media: the stamp is stored now, and
										// the next fetch asks for changes after it.
										BmpApplication.getInstance().setLastUpdate(lastUpdated);
										updateDatabase();
									}
								} else {
									// m is still DATABASE_UPDATED_ERROR on this path and the one
									// below.
									OldSyncDatabaseService.this.sendMessage(m);
								}
							} else {
								OldSyncDatabaseService.this.sendMessage(m);
							}
						} catch (JSONException e) {
							// A JSON error anywhere above still sends the error message, because m
							// is replaced only just before the success send.
							e.printStackTrace();
							OldSyncDatabaseService.this.sendMessage(m);
						}

					}

					@Override
					public void onFailure(Throwable throwable, String responseString) {
						// A transport or HTTP failure sends the error message and leaves the
						// stored stamp unchanged.
						Message m = Message.obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATED_ERROR, 0, 0);
						throwable.printStackTrace();
						OldSyncDatabaseService.this.sendMessage(m);
					}

					@Override
					protected void handleFailureMessage(Throwable throwable, String responseString) {
						Message m = Message.obtain(null, AbstractDatabaseUpdateService.DATABASE_UPDATED_ERROR, 0, 0);
						throwable.printStackTrace();
						OldSyncDatabaseService.this.sendMessage(m);
					}
				});

			} catch (JSONException e) {
				// JSONException comes from building the body, and UnsupportedEncodingException
				// from StringEntity. Both send the error message and do not post the request.
				e.printStackTrace();
				sendMessage(m);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				sendMessage(m);
			}
		}
	}
}
