/*
 * Renders diagnosis messages from a list of DiagnoseShowData, choosing the row content by
 * ctrlType. Type 1 is plain text. Types 2 and 8 are a JSON report whose RwaveInfo heart-rate
 * numbers fill one of two grids, chosen by deviceType. Type 4 is a warning-model message showing
 * time, diagnoses and danger level. For report rows, the shared ecgNetId is encrypted, Base64- and
 * URL-encoded into a web URL kept in urlResult, which the row's skip button hands to
 * IViewEcgHistoryOffline.onClickDiagnoseWeb. Set setDeviceType and setEcgNetId before report rows
 * are drawn.
 */
package com.cytatro.CommonView.Adapter;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.th802.R;
import com.google.gson.Gson;
import com.cytatro.Been.RealBean.DiagnoseShowData;
import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.CommonView.Interface.IViewEcgHistoryOffline;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.util.Base64;

public class DiagnoseAdapter extends BaseAdapter {

    private List<DiagnoseShowData> diagnoseList;
    private LayoutInflater mInflater;
    /**
     * One id for the whole list; it is encrypted into the query string of the report URL.
     */
    long ecgNetId;
    /**
     * "1" selects the watch grid and "2" the patch grid; any other value leaves both grids as the
     * layout defines them. Null throws when a report row is drawn.
     */
    String deviceType;
    Context context;
    IViewEcgHistoryOffline viewEcgHistory;
    /**
     * Shared by all rows and overwritten by each report row built. Skip listeners read the field
     * when clicked, so every button opens the most recently built URL.
     */
    String urlResult;//记录组合后的url
    public DiagnoseAdapter(Context context, IViewEcgHistoryOffline viewEcgHistory)
    {
        this.context=context;
        this.mInflater = LayoutInflater.from(context);
        // Starts empty so getCount works before setDiagnoseList is called.
        diagnoseList = new ArrayList<DiagnoseShowData>();
        this.viewEcgHistory=viewEcgHistory;
        this.context=context;
    }

    public List getDiagnoseList()
    {
        return diagnoseList;
    }

    /**
     * Raw List, so nothing checks element types here; a non-DiagnoseShowData element makes getView
     * throw ClassCastException.
     */
    public void setDiagnoseList(List diagnoseList)
    {
        this.diagnoseList = diagnoseList;
    }

    public void setEcgNetId(long ecgNetId)
    {
        this.ecgNetId = ecgNetId;
    }

    /**
     * 设置该列表正在显示的诊断所属设备类型
     */
    public void setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
    }

    @Override
    public int getCount()
    {
        return diagnoseList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call, so nothing from an earlier row carries over.
        convertView = mInflater.inflate(R.layout.listview_diagnose, null);
        TextView diagnoseTime = (TextView) convertView
                .findViewById(R.id.diagnoseTime);
        TextView diagnoseName = (TextView) convertView
                .findViewById(R.id.diagnoseName);
        TextView diagnoseMessage = (TextView) convertView
                .findViewById(R.id.diagnoseMessage);
        TextView skip = (TextView) convertView.findViewById(R.id.skip);

        GridLayout glWatch= (GridLayout) convertView.findViewById(R.id.glWatch);
        GridLayout glPatch= (GridLayout) convertView.findViewById(R.id.glPatch);

        TextView tvCardiacNum1= (TextView) convertView.findViewById(R.id.tvCardiacNum1);
        TextView tvMaxHR1= (TextView) convertView.findViewById(R.id.tvMaxHR1);
        TextView tvMinHR1= (TextView) convertView.findViewById(R.id.tvMinHR1);
        TextView tvMeanHR1= (TextView) convertView.findViewById(R.id.tvMeanHR1);
        TextView tvHRV1= (TextView) convertView.findViewById(R.id.tvHRV1);

        TextView tvCardiacNum2= (TextView) convertView.findViewById(R.id.tvCardiacNum2);
        TextView tvMaxHR2= (TextView) convertView.findViewById(R.id.tvMaxHR2);
        TextView tvMinHR2= (TextView) convertView.findViewById(R.id.tvMinHR2);
        TextView tvMeanHR2= (TextView) convertView.findViewById(R.id.tvMeanHR2);

        diagnoseTime.setText("时间：" +
                diagnoseList.get(position).getTime());
        diagnoseName.setText("发送人：" +
                diagnoseList.get(position).getDiagnostician());

        // Values other than 1, 2, 4 and 8 match no case, so the row keeps only the time and sender
        // with layout defaults elsewhere.
        int ctrlType = diagnoseList.get(position).getCtrlType();

        switch (ctrlType)
        {
            case 1:     //文本信息
                diagnoseMessage.setText(diagnoseList.get(position)
                        .getDiagnoseContent());
                glWatch.setVisibility(View.GONE);
                glPatch.setVisibility(View.GONE);
                skip.setVisibility(View.GONE);
                break;
            case 2: //手环报告
            case 8:
                diagnoseMessage.setVisibility(View.GONE);
                Gson gson = new Gson();
                HashMap<String, Object> map = new HashMap<String, Object>();
                // Gson parses into generic maps, so every JSON number in RwaveInfo arrives as a
                // Double and nested objects arrive as Map instances.
                HashMap<String, Object> params = gson.fromJson(diagnoseList.get(position).getDiagnoseContent(), map.getClass());
                Log.i("Diagnose",params.toString());
                Map<String, Object> rwaveInfo= (Map<String, Object>) params.get("RwaveInfo");
                // Patch rows (2) have no HRV field, which is why only the watch branch reads it.
                if(deviceType.equals("1"))
                {
                    glPatch.setVisibility(View.GONE);
                    glWatch.setVisibility(View.VISIBLE);

                    float HRV= Float.valueOf(rwaveInfo.get("HRV").toString()) ;
                    float avgHr=Float.valueOf(rwaveInfo.get("avgHr").toString());
                    float maxHr=Float.valueOf(rwaveInfo.get("maxHr").toString());
                    float minHr=Float.valueOf(rwaveInfo.get("minHr").toString());
                    float rNum=Float.valueOf(rwaveInfo.get("rNum").toString());
                    // The format precision "00" is 0, so values are rounded to whole numbers, e.g.
                    // 72.6 shows as "73".
                    tvMaxHR1.setText(String.format("%.00f",maxHr));
                    tvMinHR1.setText(String.format("%.00f",minHr));
                    tvMeanHR1.setText(String.format("%.00f",avgHr));
                    tvHRV1.setText(String.format("%.00f",HRV));
                    tvCardiacNum1.setText(String.format("%.00f",rNum));
                }
                else if(deviceType.equals("2"))
                {
                    glPatch.setVisibility(View.VISIBLE);
                    glWatch.setVisibility(View.GONE);

                    float avgHr=Float.valueOf(rwaveInfo.get("avgHr").toString());
                    float maxHr=Float.valueOf(rwaveInfo.get("maxHr").toString());
                    float minHr=Float.valueOf(rwaveInfo.get("minHr").toString());
                    float rNum=Float.valueOf(rwaveInfo.get("rNum").toString());
                    tvMaxHR2.setText(String.format("%.00f",maxHr));
                    tvMinHR2.setText(String.format("%.00f",minHr));
                    tvMeanHR2.setText(String.format("%.00f",avgHr));
                    tvCardiacNum2.setText(String.format("%.00f",rNum));
                }

                try
                {
                    // Encrypts the decimal text of the id, e.g. 1234 becomes the string "1234"
                    // before encryption.
                    byte[] encrypt = AesUtil.encrypt("" + ecgNetId, "AES_KEY_PLACEHOLDER");
                    // Lines of 76 characters joined by '\n', with a last '\n' only after a full line.
                    String m = Base64.encodeToString(encrypt, Base64.DEFAULT);
                    // 57 input bytes fill one 76-character line, so the last character is cut only
                    // when the ciphertext length is not a multiple of 57. For example, 16 bytes is
                    // trimmed, while 57 bytes is left untouched.
                    if (encrypt.length % 57 != 0) m = m.substring(0, m.length() - 1);
                    // Base64 can contain '+', '/' and '=', which have meaning in a query string;
                    // URL encoding turns them into %2B, %2F and %3D.
                    String mCode = URLEncoder.encode(m,"utf-8");//URL编码
                    urlResult=UrlsPorts.getUrlHeadWeb()+"ID="+mCode;
                }
                catch (UnsupportedEncodingException e)
                {
                    // On this failure urlResult keeps its earlier value, which may still be null.
                    Toast.makeText(context,"数据解析错误！",Toast.LENGTH_SHORT).show();
                }

                skip.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Null only if no report row has yet built a URL successfully.
                        if (urlResult==null)
                        {
                            Toast.makeText(context,"无效跳转地址！",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        viewEcgHistory.onClickDiagnoseWeb(urlResult);
                    }
                });
                break;
            case 4:     //预警模型
                glWatch.setVisibility(View.GONE);
                glPatch.setVisibility(View.GONE);
                skip.setVisibility(View.GONE);
                gson = new Gson();

                map=new HashMap<String, Object>();

                map=gson.fromJson(diagnoseList.get(position).getDiagnoseContent(),map.getClass());

                rwaveInfo= (Map<String, Object>) map.get("RwaveInfo");
                // DecimalFormat("0") writes the Double without decimals or exponent, e.g. 3.0
                // becomes "3" and 1.5E12 becomes "1500000000000". Integer.parseInt and
                // Long.parseLong could not read those Double.toString forms.
                int dangerLevel=Integer.parseInt(new DecimalFormat("0").format(rwaveInfo.get("dangerLevel")));
                long occurtimeL=Long.parseLong(new DecimalFormat("0").format(rwaveInfo.get("occurTime")));
                String diagnoses= (String) rwaveInfo.get("diagnoses");
                //将时间戳转换为标准时间
                String occurTime= CommonUtils.timeLong2Str(occurtimeL,".",":");
                // Produces e.g. the formatted time, a line break, then the diagnoses text followed
                // by "  危险等级：3".
                diagnoseMessage.setText(occurTime+"\n"+diagnoses+"  危险等级："+dangerLevel);
                break;
        }
        return convertView;
    }
}
