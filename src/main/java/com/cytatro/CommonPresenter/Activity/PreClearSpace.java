/*
 * Builds a three-level tree of the current user's stored ECG records (mac address, date folder,
 * date), summing the on-disk size of each record's files into every node above it, and lets the
 * view expand, select and delete parts of that tree. searchSpace reads ecgMainTable and
 * ecgSubTable, insertData creates or reuses nodes along each record's path, and getChosenList
 * flattens the visible nodes into ecgNodeShowList for the view. onClickExpand and onChoose change
 * show, expand and choose flags on the shared EcgNode objects and rebuild that list, and onClear
 * deletes files and rows for every chosen date. searchSpace must run first, since the other calls
 * index into ecgNodeList and expect the root at index 0.
 */
package com.cytatro.CommonPresenter.Activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.cytatro.Been.RealBean.DeviceInfo;
import com.cytatro.Been.RealBean.EcgNode;
import com.cytatro.Been.RealBean.UserInfo;
import com.cytatro.CommonView.Interface.IViewClearSpace;
import com.cytatro.Share.Utils.AesUtil;
import com.cytatro.Share.Utils.FileUtils;
import com.cytatro.Share.XdshApplication;

import java.util.ArrayList;
import java.util.List;

public class PreClearSpace implements IPreClearSpace {

    XdshApplication app;
    SQLiteDatabase xdshDB;

    IViewClearSpace viewClearSpace;
    /**
     * Every node of the tree, with the root at index 0 and the rest in creation order; the
     * position arguments of onClickExpand and onChoose index into this list, not into
     * ecgNodeShowList.
     */
    List<EcgNode> ecgNodeList;
    /**
     * Visible nodes in display order, rebuilt from the root by getChosenList after every change
     * and handed to the view.
     */
    List<EcgNode> ecgNodeShowList;

    /**
     * Next node id; it starts at 0 and is never reset, so ids keep counting if searchSpace runs
     * again.
     */
    int id;

    public PreClearSpace(IViewClearSpace viewClearSpace) {
        this.viewClearSpace = viewClearSpace;
        app = XdshApplication.getInstance();
        xdshDB = app.getDB();
        ecgNodeList = new ArrayList<>();
        ecgNodeShowList = new ArrayList<>();
        id = 0;
    }

    @Override
    public void searchSpace() {
        // The root has level 0 and is never added to the shown list itself, but it accumulates the
        // size of every record, which becomes the occupied-space total.
        EcgNode rootNode = new EcgNode(id++,0,"root", 0L);
        ecgNodeList.add(rootNode);

        // 主表中的phone字段以明文存储
        String phone = UserInfo.getInstance().getPhone();
        // Rows come back oldest first by start_time, so the children under each parent are created
        // in that order.
        Cursor cursorDatePhone = xdshDB.rawQuery("select * from ecgMainTable where phone = ? order by start_time asc",new String[]{phone});
        while (cursorDatePhone.moveToNext()){
            int main_id = cursorDatePhone.getInt(0);
            double main_size = 0;
            String address = cursorDatePhone.getString(cursorDatePhone.getColumnIndex("address"));
            String sq_address = cursorDatePhone.getString(cursorDatePhone.getColumnIndex("sq_address"));
            String log_address = cursorDatePhone.getString(cursorDatePhone.getColumnIndex("log_address"));
            // Each of the three file paths is optional in the main row; a null path adds nothing
            // to the size.
            if (address != null) {
                main_size += FileUtils.getFileOrFolderSize(address,1);
            }
            if (sq_address != null) {
                main_size += FileUtils.getFileOrFolderSize(sq_address,1);
            }
            if (log_address != null) {
                main_size += FileUtils.getFileOrFolderSize(log_address,1);
            }

            Log.i(TAG, "main size is " + main_size);

            double sub_size = 0;

            // Sub rows are linked to this main row through main_id, and their two file sizes are
            // added to the same record total.
            Cursor cursorSubData = xdshDB.rawQuery("select address,sq_address from ecgSubTable where main_id = ?",new String[]{main_id + ""});
            while (cursorSubData.moveToNext()){
                String address_sub = cursorSubData.getString(0);
                String sq_address_sub = cursorSubData.getString(1);

                sub_size += FileUtils.getFileOrFolderSize(address_sub,1);
                sub_size += FileUtils.getFileOrFolderSize(sq_address_sub,1);
            }
            cursorSubData.close();

            Log.i(TAG, "sub size is " + sub_size);

            String mac_address = cursorDatePhone.getString(cursorDatePhone.getColumnIndex("mac_address"));
            String device_name = cursorDatePhone.getString(cursorDatePhone.getColumnIndex("device_type"));
            String date = cursorDatePhone.getString(cursorDatePhone.getColumnIndex("date"));
            // Cuts the date at its last '-', e.g. "x-y-z" gives the folder name "x-y"; a date with
            // no '-' makes lastIndexOf return -1 and substring throw.
            String date_folder = date.substring(0,date.lastIndexOf("-"));

            // The three names form the path for tree levels 1 to 3, consumed one per level by
            // insertData.
            List<String> node_name_list = new ArrayList<>();
            node_name_list.add(mac_address);
            node_name_list.add(date_folder);
            node_name_list.add(date);

            // The double total is cast to int, dropping any fraction, and is added to every node
            // on this path.
            insertData(rootNode,node_name_list,(int)(main_size+sub_size),1,device_name);

            Log.i(TAG, "ecgNodeList is " + ecgNodeList.toString());
        }
        cursorDatePhone.close();

        ecgNodeShowList.clear();
        //遍历获取list
        getChosenList(rootNode,ecgNodeShowList);

        //Handler模拟一秒延迟
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so searchSpace must run on a thread
        // that has one; the view receives the list and the total only when this runnable runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewClearSpace.setNodeShow();
                viewClearSpace.setNodeList(ecgNodeShowList);
                viewClearSpace.setOccupiedSpaceSize(FileUtils.FormatFileSize(rootNode.getSize()));
            }
        },1000);
    }

    @Override
    public void onClickExpand(int position) {
        EcgNode ecgNode = ecgNodeList.get(position);
        // Collapsing hides the whole subtree and resets the expand flags below it, so expanding
        // again shows only the direct children.
        if (ecgNode.isExpand()){
            ecgNode.setExpand(false);
            for (EcgNode ecgNodeTemp : ecgNode.getChildren()){
                clearNodeShow(ecgNodeTemp);
            }
        } else {
            ecgNode.setExpand(true);
            for (EcgNode ecgNodeTemp : ecgNode.getChildren()){
                ecgNodeTemp.setShow(true);
            }
        }
        ecgNodeShowList.clear();
        // The visible list is rebuilt from the root instead of being patched in place.
        getChosenList(ecgNodeList.get(0),ecgNodeShowList);
        viewClearSpace.setNodeList(ecgNodeShowList);
    }

    @Override
    public void onChoose(int position) {
        // Position 0 is the root; when there are no records there is nothing to select, so the tap
        // is ignored.
        if (position == 0 && ecgNodeList.get(0).getChildren().size() == 0){
            return;
        }
        EcgNode ecgNode = ecgNodeList.get(position);
        // The new flag is applied to the whole subtree, then updateUpLink recomputes every
        // ancestor.
        chooseNode(ecgNode,!ecgNode.isChoose());
        updateUpLink(ecgNode);
        ecgNodeShowList.clear();
        getChosenList(ecgNodeList.get(0),ecgNodeShowList);
        viewClearSpace.setNodeList(ecgNodeShowList);
        viewClearSpace.setAllChosen(ecgNodeList.get(0).isChoose());
        // The clear action is enabled when at least one node anywhere in the tree is chosen.
        viewClearSpace.setClearClickable(checkChosenState());
    }

    @Override
    public void onClear() {
        for (EcgNode ecgNode : ecgNodeList){
            // Only chosen level-3 (date) nodes drive deletion; choosing a higher node still works
            // because chooseNode has already marked all of its date descendants.
            if (ecgNode.getLevel() != 3){
                continue;
            }
            if (!ecgNode.isChoose()){
                continue;
            }
            String date = ecgNode.getName();
            String phone = UserInfo.getInstance().getPhone();
            // Deletion is scoped to this date and the current user's phone, the same way
            // searchSpace selected rows.
            Cursor cursorSize = xdshDB.rawQuery("select * from ecgMainTable where date = ? and phone =?",new String[]{date, phone});
            while (cursorSize.moveToNext()){
                int main_id = cursorSize.getInt(0);
                //1.先删除次表
                //先查次表
                Cursor cursorSubData = xdshDB.rawQuery("select * from ecgSubTable where main_id = ?",new String[]{main_id + ""});
                while (cursorSubData.moveToNext()){
                    String ecgSubTableAddress = cursorSubData.getString(cursorSubData.getColumnIndex("address"));
                    String ecgSubTableSqAddress = cursorSubData.getString(cursorSubData.getColumnIndex("sq_address"));
                    //删除次表中本地文件节点。
                    FileUtils.deleteFile(ecgSubTableAddress);
                    FileUtils.deleteFile(ecgSubTableSqAddress);
                }
                cursorSubData.close();
                //删除次表
                xdshDB.execSQL("delete from ecgSubTable where main_id = ?", new String[]{main_id+""});
                //2.再删除主表
                String main_address = cursorSize.getString(cursorSize.getColumnIndex("address"));
                String main_sq_address = cursorSize.getString(cursorSize.getColumnIndex("sq_address"));
                String log_address = cursorSize.getString(cursorSize.getColumnIndex("log_address"));
                //delete file
                FileUtils.deleteFile(main_address);
                FileUtils.deleteFile(main_sq_address);
                FileUtils.deleteFile(log_address);
                //删除诊断信息
                int dataId = cursorSize.getInt(cursorSize.getColumnIndex("data_id"));
                // Diagnose rows are matched on the main row's data_id column, not on the first
                // column used as main_id.
                xdshDB.execSQL("delete from diagnose where ecgNetId=?", new String[]{dataId + ""});
            }
            cursorSize.close();
            // The main rows are removed only after the cursor that read their columns has been
            // closed.
            xdshDB.execSQL("delete from ecgMainTable where date = ? and phone =?", new String[]{date, phone});
        }

        // The in-memory tree and lists are not rebuilt here; the view is only told to finish,
        // after the delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewClearSpace.clearOnComplete();
            }
        },1000);
    }

    //按顺序得到可以显示的节点序列
    private void getChosenList(EcgNode ecgNode,List<EcgNode> ecgNodeChosenList){
        // Pre-order walk: each shown child is added and then its own shown children, a hidden
        // child's subtree is skipped entirely, and the starting node itself is never added.
        for (EcgNode ecgNodeTemp : ecgNode.getChildren()){
            if (!ecgNodeTemp.isShow()){
                continue;
            }
            ecgNodeChosenList.add(ecgNodeTemp);
            getChosenList(ecgNodeTemp,ecgNodeChosenList);
        }
    }

    //递归清除展开
    private void clearNodeShow(EcgNode ecgNode){
        ecgNode.setShow(false);
        ecgNode.setExpand(false);
        for (EcgNode ecgNodeTemp : ecgNode.getChildren()){
            clearNodeShow(ecgNodeTemp);
        }
    }

    private void chooseNode(EcgNode ecgNode,boolean choose){
        ecgNode.setChoose(choose);
        for (EcgNode ecgNodeTemp : ecgNode.getChildren()){
            chooseNode(ecgNodeTemp,choose);
        }
    }

    private void updateUpLink(EcgNode ecgNode){
        // Walks from the node's parent up to the root; a parent becomes chosen only when every
        // child is, so deselecting one date also unchecks all of its ancestors.
        EcgNode parentNode = ecgNode.getParent();
        if (parentNode == null){
            return;
        }
        boolean parentIsChosen = true;
        for (EcgNode ecgNodeTemp :parentNode.getChildren()){
            if(!ecgNodeTemp.isChoose()){
                parentIsChosen = false;
                break;
            }
        }
        parentNode.setChoose(parentIsChosen);
        updateUpLink(parentNode);
    }

    private boolean checkChosenState(){
        for (EcgNode ecgNode : ecgNodeList){
            if (ecgNode.isChoose()){
                return true;
            }
        }
        return false;
    }

    /**
     * split file name
     * 递归逻辑由上至下逐个插入。然后递归更新size
     */
    private void insertData(EcgNode ecgNode,List<String> node_name_list,int size,int level,String deviceName){
        // Every call adds the size, including the last call at level 4, which only updates the
        // level-3 node; so the root and the mac, folder and date nodes all gain the record's size.
        ecgNode.addSize(size);
        if (level > 3) {
            return;
        }
        //在子节点中按相同的名称查找
        EcgNode currentNode = null;
        // A child is created only when no child has the name, so at most one child can match here.
        for (EcgNode ecgNodeTemp : ecgNode.getChildren()){
            //命中即不初始化
            if (ecgNodeTemp.getName().equals(node_name_list.get(0))){
                currentNode = ecgNodeTemp;
            }
        }
        if (currentNode == null) {
            currentNode = new EcgNode(id++, level, node_name_list.get(0), 0L);
            // The device type is set only on a newly created node, taken from the first record
            // that creates it.
            if (deviceName.equals("1")) {
                currentNode.setType(DeviceInfo.DeviceType.WATCH);
            } else if (deviceName.equals("2")) {
                currentNode.setType(DeviceInfo.DeviceType.PATCH);
            }
            // Only level-1 nodes start visible; deeper nodes appear through onClickExpand.
            if (level == 1) {
                currentNode.setShow(true);
            }
            ecgNodeList.add(currentNode);
            ecgNode.getChildren().add(currentNode);
            currentNode.setParent(ecgNode);
        }
        // This consumes the caller's list, so get(0) is always the name for the next level down.
        node_name_list.remove(0);
        //需要注意的是，后面内部直接update的是currentNode的信息！！！ecgNode的信息不用管。
        insertData(currentNode,node_name_list,size,level+1,deviceName);
    }

    static String TAG = "PreClearSpace";

}
