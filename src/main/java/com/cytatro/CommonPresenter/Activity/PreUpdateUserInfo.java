/*
 * Loads one person's profile, shows it in the view, and saves edits to both the server and the
 * local SQLite database. A profile comes either from the userInfo row whose phone column matches
 * the current user's phone or from an AssociatedUserInformationBeen. It is cached in the string
 * fields, and the non-empty values are then pushed to the view on the main thread. Saving first
 * checks for name clashes in the userInfo and associatedUserInfo tables. It then posts a JSON body
 * through Retrofit and writes the local tables only when the server returns result 0. The cached
 * fields are also the fallback values sent for any field the caller leaves null.
 */
package com.cytatro.CommonPresenter.Activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.cytatro.Been.RealBean.AssociatedUserInformationBeen;
import com.cytatro.Been.RealBean.PersonalInfo;
import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Interface.IViewUpdateUserInfo;
import com.cytatro.Share.NetWork.NetworkService;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.HTTPSCerUtils;
import com.cytatro.Share.Utils.RetrofitResultUtils;
import com.cytatro.Share.XdshApplication;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PreUpdateUserInfo implements IPreUpdateUserInfo {
	/**
	 * Receives every result of this presenter: the field values, clash messages, and upload
	 * success, failure or repeat-login callbacks.
	 */
	IViewUpdateUserInfo userInfoView;
	SQLiteDatabase xdshDB;
	XdshApplication app;
	/**
	 * The str*Local fields are filled by either getLocalUserInfo overload and read by
	 * setViewUserInfo and by both upload methods, which use them when the matching PersonalInfo
	 * getter returns null.
	 */
	String strNameLocal;
	private String strGenderLocal;
	String strHeightLocal;
	String strWeightLocal;
	String strBirthdayLocal;
	String strMedicalHistoryLocal;

	/**
	 * Takes the database from the application singleton, so that database must already be
	 * available when the presenter is built.
	 */
	public PreUpdateUserInfo(IViewUpdateUserInfo viewUserInfo) {
		this.userInfoView = viewUserInfo;
		this.app = XdshApplication.getInstance();
		this.xdshDB = app.getDB();
	}

	/**
	 * Skips null or empty values so the view keeps whatever it already shows for them; the initial
	 * methods call this from the main-thread consumer.
	 */
	public void setViewUserInfo() {

		if (strNameLocal != null && !strNameLocal.equals(""))
			userInfoView.setEtName(strNameLocal);
		if (strMedicalHistoryLocal != null && !strMedicalHistoryLocal.equals(""))
			userInfoView.setEtClinicalHistory(strMedicalHistoryLocal);
		if (strGenderLocal != null && !strGenderLocal.equals(""))
			userInfoView.setRgGender(strGenderLocal);
		if (strWeightLocal != null && !strWeightLocal.equals(""))
			userInfoView.setEtWeight(strWeightLocal);
		if (strHeightLocal != null && !strHeightLocal.equals(""))
			userInfoView.setEtHeight(strHeightLocal);
		if (strBirthdayLocal != null && !strBirthdayLocal.equals(""))
			userInfoView.setTvBirthday(strBirthdayLocal);
	}

	/**
	 * The phone is passed through AesUtil.aesEncrypt because the stored phone column is compared
	 * in that form; only the first matching row is read.
	 */
	public void getLocalUserInfo() {
		Cursor cursor = xdshDB.rawQuery("select * from userInfo where phone = ?",
				new String[]{AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});
		// When no row matches, the cached fields keep their previous values and only the cursor is
		// closed.
		if (cursor.moveToNext()) {
			try {
				
				String name=cursor.getString(cursor.getColumnIndex("name"));
				byte[] blob = cursor.getBlob(cursor.getColumnIndex("name"));
				// The name is reverse-transformed only when its blob is non-null and its string
				// form is not empty; otherwise strNameLocal is left as it was.
				if (blob != null&&!name.equals(""))
					strNameLocal = AesUtil.aesDecrypt(new String(blob, "UTF-8"));

				// Unlike the name, the medical history is used as stored, because
				// saveAssociatedUserInformation and upload both write it without AesUtil.
				if (cursor.getBlob(cursor.getColumnIndex("medicalHistory")) != null) {
					String medicalHistoryBlob = cursor.getString(cursor.getColumnIndex("medicalHistory"));
					strMedicalHistoryLocal = new String(medicalHistoryBlob.getBytes(), "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// These four columns are read outside the try block and are stored as plain text by
			// the save paths.
			strGenderLocal = cursor.getString(cursor.getColumnIndex("gender"));
			strWeightLocal = cursor.getString(cursor.getColumnIndex("weight"));
			strHeightLocal = cursor.getString(cursor.getColumnIndex("height"));
			strBirthdayLocal = cursor.getString(cursor.getColumnIndex("birthday"));
		}
		cursor.close();

	}

	/**
	 * A null bean leaves every cached field unchanged.
	 */
	public void getLocalUserInfo(AssociatedUserInformationBeen been) {
		if (been != null) {
			strNameLocal = been.getName();
			strMedicalHistoryLocal = been.getPastCases();
			strGenderLocal = been.getGender();
			strWeightLocal = been.getWeight();
			strHeightLocal = been.getHeight();
			strBirthdayLocal = been.getBirthday();
		}
	}

	@Override
	public void initial() {
		// Runs the database read on the IO scheduler and emits a single token. The consumer then
		// fills the view on the main thread; the value 1 carries no meaning beyond that signal.
		Observable.create(new ObservableOnSubscribe<Integer>() {

			@Override
			public void subscribe(ObservableEmitter<Integer> e) throws Exception {
				getLocalUserInfo();
				e.onNext(1);
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
			@Override
			public void accept(Integer integer) throws Exception {
				setViewUserInfo();
			}
		});

	}

	/**
	 * Same two-thread flow as initial(), but the values come from the bean instead of the
	 * database.
	 */
	@Override
	public void initial(final AssociatedUserInformationBeen been) {
		Observable.create(new ObservableOnSubscribe<Integer>() {

			@Override
			public void subscribe(ObservableEmitter<Integer> e) throws Exception {
				getLocalUserInfo(been);
				e.onNext(1);
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
			@Override
			public void accept(Integer integer) throws Exception {
				setViewUserInfo();
			}
		});
	}

	@Override
	public void destroy() {

	}

	@Override
	public void uploadUserInfo(PersonalInfo userInfo, int userType, String oldName) {
		saveAssociatedUserInformation(userInfo, userType, oldName);
	}

	/**
	 * 保存用户信息
	 */
	public void saveAssociatedUserInformation(PersonalInfo userInfo, int userType, String oldName) {
		// The name is transformed the same way stored names are, so the equality queries match.
		// Both cursors are opened here and are closed either at the end or before an early return.
		String userName = AesUtil.aesEncrypt(userInfo.getStrName());
		Cursor cursor = xdshDB.rawQuery("select * from userInfo where name = ?", new String[]{userName});
		Cursor userAssociatedcursor = xdshDB.rawQuery("select * from associatedUserInfo where name = ?",
				new String[]{userName});
		// These values are used only on the associated-user path, where the upload callback reuses
		// them for the local insert or update.
		ContentValues values = new ContentValues();
		values.put("name", userName);
		values.put("gender", userInfo.getStrGender());
		values.put("weight", userInfo.getStrWeight());
		values.put("height", userInfo.getStrHeight());
		values.put("birthday", userInfo.getStrBirthday());
		values.put("medicalHistory", userInfo.getStrMedicalHistory());

		// userType selects the mode: 2 is the logged-in user, 1 edits an associated user, any other
		// value creates one.
		if (userType == 2) {
			// the logged-in user's own record: only clashes with associated users count
			if (userAssociatedcursor.getCount() != 0) {
				userInfoView.showMessage("用户名已存在请修改后提交");
			} else {
				upload(userInfo);
			}

		} else {
			// userid stays null when a new associated user is created; the upload callback treats
			// a null id as a new record and inserts it.
			String userid = null;
			if (userType == 1) {
				// editing an existing associated user: look up its id by the old name
				Cursor sitecursor = xdshDB.rawQuery("select * from associatedUserInfo where name = ?",
						new String[]{AesUtil.aesEncrypt(oldName)});
				// If several rows match the old name, the loop keeps the userid of the last one.
				while (sitecursor.moveToNext()) {
					userid = sitecursor.getString(userAssociatedcursor.getColumnIndex("userid"));
				}
				sitecursor.close();

			} else {
				// A new associated user may not reuse a name found in either table. Each rejection
				// closes both cursors itself because the closes at the end are skipped by the
				// return.
				if (cursor != null && cursor.getCount() != 0)
				{
					userInfoView.showMessage("用户名已存在请修改后提交");
					cursor.close();
					userAssociatedcursor.close();
					return;
				}
				if (userAssociatedcursor != null && userAssociatedcursor.getCount() != 0) {
					userInfoView.showMessage("用户名已存在请修改后提交");
					cursor.close();
					userAssociatedcursor.close();
					return;
				}
			}

			// For userType 1 no name-clash check runs before the upload.
			uploadAssociatedUserInformation(userInfo, userid, values, oldName);

		}

		// Reached on every path that did not return early.
		cursor.close();
		userAssociatedcursor.close();

	}

	/**
	 * Builds a fresh client and Retrofit instance on each call, with a 10 second connect timeout
	 * and 5 second read and write timeouts.
	 */
	public void upload(final PersonalInfo userInfo) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		HTTPSCerUtils.setHostNameVerifier(builder);
		OkHttpClient okHttpClient = builder.connectTimeout(10, TimeUnit.SECONDS)
				.writeTimeout(5, TimeUnit.SECONDS)
				.readTimeout(5, TimeUnit.SECONDS)
				.retryOnConnectionFailure(true)
				.build();
		Retrofit retrofit = new Retrofit.Builder()
				.client(okHttpClient)
				.baseUrl(UrlsPorts.getUrlHead())
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build();

		// The raw phone goes into the JSON body and is also passed, together with the token, as an
		// argument to savePersonalInfo.
		String phone = UserInfo.getInstance().getPhone();
		Gson gson = new Gson();

		final HashMap<String, String> message = new HashMap<>();
		message.put("phone", phone);
		// A null getter falls back to the cached value. For example, a null getStrHeight() with
		// strHeightLocal "170" sends "170". The medical history falls back to an empty string
		// instead.
		message.put("name", userInfo.getStrName() == null ? strNameLocal : userInfo.getStrName());
		message.put("gender", userInfo.getStrGender() == null ? strGenderLocal : userInfo.getStrGender());
		message.put("height", userInfo.getStrHeight() == null ? strHeightLocal : userInfo.getStrHeight());
		message.put("weight", userInfo.getStrWeight() == null ? strWeightLocal : userInfo.getStrWeight());
		message.put("birthday", userInfo.getStrBirthday() == null ? strBirthdayLocal : userInfo.getStrBirthday());
		message.put("medicalHistory", userInfo.getStrMedicalHistory() == null ? "" : userInfo.getStrMedicalHistory());
		String json = gson.toJson(message);
		RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json);
		retrofit.create(NetworkService.class)
				.savePersonalInfo(phone, UserInfo.getInstance().getToken(), body)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<RetrofitResultUtils>() {
					@Override
					public void accept(RetrofitResultUtils retrofitResultUtils)
							throws Exception {
						// On result 0, the local userInfo row is overwritten with exactly the
						// values that were sent. The name and the phone key go through aesEncrypt,
						// while the other fields are written as they are.
						if (retrofitResultUtils.getResult() == 0) {
							UserInfo.getInstance().setName(AesUtil.aesEncrypt(userInfo.getStrName()));
							xdshDB.execSQL("update userInfo set name=?,gender=?,weight=?,height=?,birthday=?,medicalHistory=? where phone = ?",
									new String[]{AesUtil.aesEncrypt(message.get("name")), message.get("gender"), message.get("weight"), message.get("height"), message.get("birthday"), message.get("medicalHistory"), AesUtil.aesEncrypt(UserInfo.getInstance().getPhone())});

							userInfoView.onUploadSuccess();
						} else if (retrofitResultUtils.getResult() == -100) {
							userInfoView.onLoginRepeat();
						} else {
							userInfoView.onUploadFail();
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						userInfoView.onUploadFail();
					}
				});
	}

	/**
	 * 上传信息
	 */
	public void uploadAssociatedUserInformation(
			final PersonalInfo userInfo,
			final String userid,
			final ContentValues values,
			String oldName) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		HTTPSCerUtils.setHostNameVerifier(builder);
		OkHttpClient okHttpClient = builder.connectTimeout(10, TimeUnit.SECONDS)
				.writeTimeout(5, TimeUnit.SECONDS)
				.readTimeout(5, TimeUnit.SECONDS)
				.retryOnConnectionFailure(true)
				.build();
		Retrofit retrofit = new Retrofit.Builder()
				.client(okHttpClient)
				.baseUrl(UrlsPorts.getUrlHead())
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build();

		Gson gson = new Gson();
		String phone = UserInfo.getInstance().getPhone();

		HashMap<String, String> map = new HashMap<>();
		// Same fallback rules as upload, plus the id field, which is null for a new associated
		// user.
		map.put("name", userInfo.getStrName() == null ? strNameLocal : userInfo.getStrName());
		map.put("gender", userInfo.getStrGender() == null ? strGenderLocal : userInfo.getStrGender());
		map.put("height", userInfo.getStrHeight() == null ? strHeightLocal : userInfo.getStrHeight());
		map.put("weight", userInfo.getStrWeight() == null ? strWeightLocal : userInfo.getStrWeight());
		map.put("medicalHistory", userInfo.getStrMedicalHistory() == null ? "" : userInfo.getStrMedicalHistory());
		map.put("phone", phone);
		map.put("birthday", userInfo.getStrBirthday() == null ? strBirthdayLocal : userInfo.getStrBirthday());
		map.put("id", userid);
		String json = gson.toJson(map);
		RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json);
		// Copied into a final local so the anonymous consumer can capture it.
		final String finalOldName = oldName;
		retrofit.create(NetworkService.class)
				.saveUserInfo(phone, UserInfo.getInstance().getToken(), body)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<RetrofitResultUtils>() {
					@Override
					public void accept(RetrofitResultUtils retrofitResultUtils)
							throws Exception {
						if (retrofitResultUtils.getResult() == 0) {
							// A userid that is neither null nor the text "null" means an existing
							// record. That row is found by its old name and overwritten with
							// values, which carry the new name.
							if (userid != null && !userid.equals("null")) {
								// existing associated user: update it and its bound data
								xdshDB.update("associatedUserInfo", values, "name = ?", new String[]{AesUtil.aesEncrypt(finalOldName)});
								// Every userBindData row with this nameid gets the new name in
								// plain form; each loop pass repeats the same update over all of
								// those rows.
								Cursor userBindcursor = xdshDB.rawQuery("select * from userBindData where nameid = ?", new String[]{userid});
								while (userBindcursor.moveToNext()) {
									ContentValues userInfos = new ContentValues();
									userInfos.put("name", userInfo.getStrName());
									xdshDB.update("userBindData", userInfos, "nameid = ?", new String[]{userid});

								}

								if (userBindcursor != null) {
									userBindcursor.close();
								}
							} else {
								// new associated user: store it with the id returned by the server
								int id = retrofitResultUtils.getId();
								values.put("userid", id);
								xdshDB.insert("associatedUserInfo", null, values);
							}
							// Success is reported only after the local write for either branch has
							// finished.
							userInfoView.onUploadSuccess();

						} else if (retrofitResultUtils.getResult() == -100) {
							userInfoView.onLoginRepeat();
						} else {
							userInfoView.onUploadFail();
						}

					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						userInfoView.onUploadFail();
					}
				});
	}
}
