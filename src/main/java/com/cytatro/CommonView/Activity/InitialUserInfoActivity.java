/*
 * Shows a form for a user's name, gender, weight, height, birthday and clinical history, prefills
 * it through the presenter when editing an existing user, and submits it through the same
 * presenter. onCreate binds views, reads the fromRegister flag and the AIBeen extra, and wires the
 * listeners. The submit button gathers input into a PersonalInfo, checks it in a fixed order and
 * calls uploadUserInfo. The presenter answers through the IViewUpdateUserInfo setters and the
 * upload, repeat-login and message callbacks. When the screen was opened from registration, both
 * the back button and a successful upload start MainActivity before finishing.
 */
package com.cytatro.CommonView.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.example.th802.R;
import com.cytatro.Been.RealBean.AssociatedUserInformationBeen;
import com.cytatro.Been.RealBean.PersonalInfo;
import com.cytatro.CommonPresenter.Activity.IPreUpdateUserInfo;
import com.cytatro.CommonPresenter.Activity.PreUpdateUserInfo;
import com.cytatro.CommonView.CustomView.CustomDatePicker;
import com.cytatro.CommonView.Interface.IViewUpdateUserInfo;
import com.cytatro.Share.Utils.AppStatusManager;
import com.cytatro.Share.Utils.BackgroundMaintenance;
import com.cytatro.Share.XdshApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public  class InitialUserInfoActivity extends BaseActivity implements IViewUpdateUserInfo {
    @Bind(R.id.etName)
    EditText etName;
    @Bind(R.id.rgGender)
    RadioGroup rgGender;
    @Bind(R.id.etWeight)
    EditText etWeight;
    @Bind(R.id.etHeight)
    EditText etHeight;
    @Bind(R.id.etBirthday)
    TextView tvBirthday;
    @Bind(R.id.etClinicalHistory)
    EditText etClinicalHistory;
    @Bind(R.id.btSure)
    Button btSure;
    @Bind(R.id.backClickAdjust)
    ImageView backClickAdjust;

    XdshApplication app;

    CustomDatePicker customDatePicker;
    IPreUpdateUserInfo preUpdateUserInfo;
    AssociatedUserInformationBeen auibeen;
    boolean fromRegister;

    SharedPreferences historyUserInfo;
    SharedPreferences.Editor editor;

    /**
     * Holds the last gender string passed to setRgGender.
     */
    String localGender = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A status of -1 makes onCreate return before any view or presenter is set up; onDestroy
        // checks the same status so it does not use the unset presenter.
        if(AppStatusManager.getInstance().getAppStatus()==-1){
            return;
        }
        setContentView(R.layout.activity_initial_user_info);
        ButterKnife.bind(this);
        preUpdateUserInfo=new PreUpdateUserInfo(this);
        historyUserInfo=getSharedPreferences("historyUser", Context.MODE_PRIVATE);
        editor=historyUserInfo.edit();

        Intent intent=getIntent();
        fromRegister=intent.getBooleanExtra("fromRegister",false);//从注册页面进入
        // May be null; the prefill below is skipped then, while the submit handler still reads
        // this bean's type and name.
        auibeen=(AssociatedUserInformationBeen)intent.getSerializableExtra("AIBeen");
        backClickAdjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fromRegister){
                    Intent intent=new Intent(InitialUserInfoActivity.this,MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        tvBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps only the text before the space, so the picker opens on today's date in
                // yyyy-MM-dd form.
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                String timestamp=sdf.format(new Date());
                String time=timestamp.split(" ")[0];
                customDatePicker.show(time);
            }

        });
       btSure.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               PersonalInfo pi = getInputUserInfo();
               // Only the first failing check shows a toast: nothing entered, then some field
               // missing, then name code 1 (too long) or 2 (special characters), then the same two
               // codes for the clinical history. Only input passing every check reaches the
               // presenter.
               if(pi.allCharNull()){
                   Toast.makeText(InitialUserInfoActivity.this,"未修改任何信息！",Toast.LENGTH_SHORT).show();
               }else if(pi.someCharNull()){
                   Toast.makeText(InitialUserInfoActivity.this,"请输入完整信息！",Toast.LENGTH_SHORT).show();
               }else if(pi.illagalName()==1){
                   Toast.makeText(InitialUserInfoActivity.this,"名字过长",Toast.LENGTH_SHORT).show();
               }else if(pi.illagalName()==2){
                   Toast.makeText(InitialUserInfoActivity.this,"名字有特殊字符",Toast.LENGTH_SHORT).show();
               }else if(pi.illagalCase()==1){
                   Toast.makeText(InitialUserInfoActivity.this,"病例过长",Toast.LENGTH_SHORT).show();
               }else if(pi.illagalCase()==2){
                   Toast.makeText(InitialUserInfoActivity.this,"病例有特殊字符",Toast.LENGTH_SHORT).show();
               }else{
                   // Sends the collected info with the associated user's type and name; the
                   // outcome arrives later through onUploadSuccess or onUploadFail.
                   preUpdateUserInfo.uploadUserInfo(pi, auibeen.getType(), auibeen.getName());
               }
           }

       });
       etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
           @Override
           public void onFocusChange(View v, boolean hasFocus) {
               // Focus clears the hint and puts the cursor at the length of the trimmed text,
               // which is the end unless the text has leading or trailing spaces. The next three
               // listeners do the same for height, weight and history.
               if(hasFocus){
                   etName.setHint("");
                   etName.setSelection(etName.getText().toString().trim().length());
               }else{
                   etName.setHint("点击输入姓名（10字以内）");
               }
           }
       });
       etHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
           @Override
           public void onFocusChange(View v, boolean hasFocus) {
               if(hasFocus){
                   etHeight.setHint("");
                   etHeight.setSelection(etHeight.getText().toString().trim().length());
               }else{
                   etHeight.setHint("点击输入身高");
               }
           }
       });
       etWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
           @Override
           public void onFocusChange(View v, boolean hasFocus) {
               if(hasFocus){
                   etWeight.setHint("");
                   etWeight.setSelection(etWeight.getText().toString().trim().length());
               }else{
                   etWeight.setHint("点击输入体重");
               }
           }
       });
       etClinicalHistory.setOnFocusChangeListener(new View.OnFocusChangeListener() {
           @Override
           public void onFocusChange(View v, boolean hasFocus) {
               if(hasFocus){
                   etClinicalHistory.setHint("");
                   etClinicalHistory.setSelection(etClinicalHistory.getText().toString().trim().length());
               }else{
                   etClinicalHistory.setHint("点击输入病史（200字以内）");
               }
           }
       });
       // Creates the picker that the birthday click handler calls show on.
       initDatePicker();
        // Only an edit of an existing user prefills; the presenter answers through the setters
        // below.
        if(!fromRegister&&auibeen!=null)
            preUpdateUserInfo.initial(auibeen);
            //获取当前用户信息
            //IViewUpdateUserInfo获取信息后传过来，将其设置为EditText、TextView、RadioButton的初始值
        app=XdshApplication.getInstance();
    }

    /**
     * Limits the choice to the range from 1900-01-01 00:00 up to the current minute, hides the
     * time part and turns on looping. The handler writes only the date part of the chosen value
     * into the birthday field.
     */
    private void initDatePicker(){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String endTime=sdf.format(new Date());
        customDatePicker=new CustomDatePicker(this,new CustomDatePicker.ResultHandler(){
            @Override
            public void handle(String time){
                tvBirthday.setText(time.split(" ")[0]);
            }
        },"1900-01-01 00:00",endTime);
        customDatePicker.showSpecificTime(false);
        customDatePicker.setIsLoop(true);
    }

    /**
     * Trims every field and maps empty strings to null, so PersonalInfo can tell missing from
     * entered values. The checked radio button becomes "1" for man or "0" for woman. Gender stays
     * "" rather than null when no button is checked, so a blank form gives ("", null, null, null,
     * null, null).
     */
    private PersonalInfo getInputUserInfo(){

            String clinicalHistory,name,height,weight,birthday;
            clinicalHistory=etClinicalHistory.getText().toString().trim();
            name=etName.getText().toString().trim();
            height=etHeight.getText().toString().trim();
            weight=etWeight.getText().toString().trim();
            birthday=tvBirthday.getText().toString().trim();
            String gender="";
        switch (rgGender.getCheckedRadioButtonId()){
            case R.id.rbGenderMan:
                gender="1";
                break;
            case R.id.rbGenderWoman:
                gender="0";
                break;
        }
            name=name.equals("")?null:name;
            height=height.equals("")?null:height;
            weight=weight.equals("")?null:weight;
            birthday=birthday.equals("")?null:birthday;
            clinicalHistory=clinicalHistory.equals("")?null:clinicalHistory;
            return new PersonalInfo(gender,name,height,weight,birthday,clinicalHistory);//封装个人信息
    }

    @Override
    public void setEtName(String name) {
        etName.setText(name);
    }

    @Override
    public void setEtWeight(String weight) {
        etWeight.setText(weight);
    }

    @Override
    public void setEtHeight(String height) {
        etHeight.setText(height);
    }

    @Override
    public void setTvBirthday(String birthday) {
        tvBirthday.setText(birthday);
    }

    @Override
    public void setEtClinicalHistory(String clinicalHistory) {
        etClinicalHistory.setText(clinicalHistory);
    }

    /**
     * Any value other than "1", including "0" or "", checks the woman button; a null gender throws
     * at equals.
     */
    @Override
    public void setRgGender(String gender) {
        localGender=gender;
        if(gender.equals("1"))
            rgGender.check(R.id.rbGenderMan);
        else
            rgGender.check(R.id.rbGenderWoman);
    }

    @Override
    public void onUploadSuccess() {
        // Toasts use the application context in app, which is set at the end of onCreate.
        Toast.makeText(app,"提交成功！",Toast.LENGTH_SHORT).show();
        // Same exit path as the back button: when the screen came from registration, MainActivity
        // is shown next.
        if(fromRegister){
            Intent intent=new Intent(InitialUserInfoActivity.this,MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onUploadFail() {
        Toast.makeText(app,"提交失败！",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoginRepeat() {
        // A repeated login is handed to BackgroundMaintenance.backLoginin.
        showMaintainDialog();
    }

    @Override
    public void showMessage(String msg) {
        Toast.makeText(app,msg,Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(AppStatusManager.getInstance().getAppStatus()==-1){
            return;
        }
        preUpdateUserInfo.destroy();
        // Registers the finished activity with the application's reference watcher, so it can
        // report the activity if it is still held in memory.
        XdshApplication.getRefWatcher().watch(this);//检测内存泄露
    }

    /**
     * Writes status N and replaces the token in the historyUser preferences. commit finishes the
     * write before LoginActivity opens in a cleared task, so no earlier screen stays beneath it.
     */
    private void repeatLogin(){
        editor.putString("Status","N");
        editor.putString("Token","th800");
        editor.commit();
        Intent intent=new Intent(InitialUserInfoActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);//清除所有任务栈，让登陆界面位于栈底
        startActivity(intent);
        finish();
    }

    public void showMaintainDialog(){
        BackgroundMaintenance.backLoginin();
    }
}
