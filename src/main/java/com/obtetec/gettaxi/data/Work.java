/*
 * Holds the state of one taxi call: its work id, creation time, dispatch, pay and car state
 * objects, detail text, two fare strings, a chat ring list and the DispatchInfo it came from. The
 * no-argument constructor leaves the state objects null, while Work(String) and the constructors
 * that delegate to it give each call fresh empty ones. The full constructor rebuilds a work from
 * stored values and starts a background GetWorkIdDetail fetch when the dispatch state has no point
 * yet. setProcessState and setProcessPayState change the in-memory state first and then write the
 * new value to WorkDb under this work id.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.GetWorkIdDetail;
import com.obtetec.gettaxi.chatting.item.ChatRxRingItem;
import com.obtetec.gettaxi.database.WorkDb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 工作 DTO
 */
public class Work implements Serializable {

    /**
     * 叫車編號
     */
    private String workId = "";

    /**
     * 建立時間
     */
    private long createTime = System.currentTimeMillis();

    /**
     * Null after the no-argument constructor; getState maps that case to -1.
     */
    private DispatchState dispatchState =null;

    /**
     * 付款狀況
     */
    private PayState payState =null;

    /**
     * 車輛資訊
     */
    private CarInfo carInfo =null;

    /**
     * 詳細資訊
     */
    private String detail ="";

    /**
     * 車資資訊
     */
    private String fixfareUdt="";

    private String extraMidUdt="";

    /**
     * Null after every constructor until setRingList is called.
     */
    private ArrayList<ChatRxRingItem> ringList =null;

    /**
     * The order this work was dispatched from, kept so it can be called again; null when the work
     * was not dispatched from this app.
     */
    private DispatchInfo dispatchInfo = null;



    /**
     * workId stays "" and createTime is the current time; dispatchState, payState, carInfo,
     * ringList and dispatchInfo stay null.
     */
    public Work(){

    }

    /**
     * Each call gets its own new DispatchState, PayState and CarInfo; dispatchInfo is left null.
     */
    public Work(String workId) {
        this.workId = workId;
        this.createTime = System.currentTimeMillis();
        this.dispatchState = new DispatchState();
        this.payState  = new PayState();
        this.carInfo = new CarInfo();
        this.detail = "";
        this.fixfareUdt="";
        this.extraMidUdt="";
        this.ringList = null;
    }

    /**
     * A new work for the given order, with empty state objects like Work(String).
     */
    public Work(String workId, DispatchInfo dispatchInfo) {
        // Through Work(String), createTime becomes the current time.
        this(workId);
        this.dispatchInfo = dispatchInfo;
    }

    /**
     * A work for the order that has no work id yet.
     */
    public Work(DispatchInfo dispatchInfo) {
        // Delegates with an empty workId.
        this("", dispatchInfo);
    }

    /*
     * constructor
     */
    public Work(String workId, long createTime, DispatchState dispatchState, PayState payState, CarInfo carInfo, String detail, String aFixfareUdt, String aExtMidUdt) {
        // createTime is taken as given, so a stored work keeps its original time.
        this.workId = workId;
        this.createTime = createTime;
        this.dispatchState = dispatchState;
        this.payState = payState;
        this.carInfo = carInfo;
        this.detail = detail;
        // no point yet: fetch the work detail in the background
        if(getDispatchState().getPoint()==null){
            GetWorkIdDetail getDispDetail = new GetWorkIdDetail((TaxiApp) TaxiApp.getAppContext(), null);
            final ExecutorService exec = Executors.newSingleThreadExecutor();
            // The task gets only three strings: the work id, the detail and the read-only flag,
            // which becomes "0" when null.
            getDispDetail.executeOnExecutor(exec, this.workId, this.detail, (getDispatchState().getReadOnly()!=null) ? getDispatchState().getReadOnly():"0");
            // shutdown lets the task already submitted run to the end and then ends the single
            // worker thread.
            exec.shutdown();
        }
        this.fixfareUdt = aFixfareUdt;
        this.extraMidUdt =aExtMidUdt;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String aDetail) {
        this.detail = aDetail;
    }

    public String getWorkId() {
        return workId;
    }


    public long getCreateTime() {
        return createTime;
    }

    /**
     * -1 when there is no dispatch state; otherwise the value from DispatchState.
     */
    public int getState(){
        return dispatchState==null?-1:dispatchState.getState();
    }

    public DispatchState getDispatchState(){
        return this.dispatchState;
    }

    public PayState getPayState() {
        return payState;
    }

    public CarInfo getCarInfo() {
        return carInfo;
    }

    public int getProcessState() {
        return dispatchState.getProcessState();
    }

    /**
     * A WorkDb connection is opened and closed on every call; the row is found by this work id.
     */
    public void setProcessState(int aProcessState) {
        dispatchState.setProcessState(aProcessState);
        WorkDb worDb = new WorkDb(TaxiApp.getAppContext());
        worDb.open();
        worDb.updateProcessState(this.workId, aProcessState);
        worDb.close();

    }

    /**
     * payState must be non-null, so a work built with the no-argument constructor cannot use this.
     */
    public void setProcessPayState(String aProcessPayState){
        this.payState.setProcessState(aProcessPayState);
        WorkDb worDb = new WorkDb(TaxiApp.getAppContext());
        worDb.open();
        worDb.updateProcessPayState(this.workId, aProcessPayState);
        worDb.close();

    }

    public void setFixfareUdt(String aFixfareUdt) {
        this.fixfareUdt = aFixfareUdt;
    }

    public String getFixfareUdt() {
        return fixfareUdt;
    }

    public void setExtraMidUdt(String aExtraMidUdt) {
        this.extraMidUdt = aExtraMidUdt;
    }

    public String getExtraMidUdt() {
        return extraMidUdt;
    }

    public ArrayList<ChatRxRingItem> getRingList() {
        return ringList;
    }

    public void setRingList(ArrayList<ChatRxRingItem> aRingList) {
        this.ringList = aRingList;
    }

    public DispatchInfo getDispatchInfo() {
        return dispatchInfo;
    }
}
