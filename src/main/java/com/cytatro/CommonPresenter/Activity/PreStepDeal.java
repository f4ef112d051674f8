/*
 * Loads step counts and shows them on a progress view and on three IViewStepDeal views, which get
 * the day, week and month arrays. requestHistoryStep asks the history model to sync. It then
 * listens on the RxBus for StepUpdateReturn events, which drive a progress bar. A "start" event
 * sets the total, each "update" event advances the count, and "end" finishes the sync. On "end" or
 * on any error, including a 4-second gap between events, the subscription is disposed, step data
 * is reloaded and today's steps are requested. initStepData reads the step map on an io thread and
 * hands it to the views on the main thread.
 */
package com.cytatro.CommonPresenter.Activity;

import android.util.Log;

import com.cytatro.CommonModel.Step.IModelGetStep;
import com.cytatro.CommonModel.Step.IModelStepHistory;
import com.cytatro.CommonModel.Step.IModelStepToday;
import com.cytatro.CommonModel.Step.ModelGetStep;
import com.cytatro.CommonModel.Step.ModelStepHistory;
import com.cytatro.CommonModel.Step.StepMotionToday;
import com.cytatro.CommonModel.Step.StepUpdateReturn;
import com.cytatro.CommonView.Interface.IViewProgress;
import com.cytatro.CommonView.Interface.IViewStepDeal;
import com.cytatro.Share.RxBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PreStepDeal implements IPreStepDeal{

    IViewProgress stepInfo;
    IViewStepDeal  stepDay;
    IViewStepDeal  stepWeek;
    IViewStepDeal  stepMonth;

    Disposable disposable;
    /**
     * Starts true so that onStop, called before any history request, skips disposing a disposable
     * that is still null.
     */
    boolean isDisposed=true;

    IModelStepHistory modelStepDeal;
    IModelGetStep modelGetStep;
    IModelStepToday modelStepToday;

    /**
     * Set by the "start" event and used as the divisor when the percentage is computed.
     */
    int stepUpdateTotalNum;
    int updatedNum;

    /**
     * Both counters are reset on each "start", so counts from an earlier sync never carry into a
     * new progress bar.
     */
    private void initNum(){
        stepUpdateTotalNum=0;
        updatedNum=0;
    }

    /**
     * The history and step-reading models are created and initialised here, while modelStepToday
     * is the shared StepMotionToday instance.
     */
    public PreStepDeal(IViewProgress stepInfo,IViewStepDeal stepDay, IViewStepDeal stepWeek, IViewStepDeal stepMonth){
        this.stepInfo=stepInfo;
        this.stepDay=stepDay;
        this.stepWeek=stepWeek;
        this.stepMonth=stepMonth;

        modelStepDeal=new ModelStepHistory();
        modelStepDeal.onCreate();
        modelGetStep=new ModelGetStep();
        modelGetStep.init();
        modelStepToday=StepMotionToday.getInstance();
    }

    @Override
    public void requestHistoryStep(){
        modelStepDeal.requestHistoryStep();

        // timeout raises an error if the first event, or any later one, takes more than 4 seconds,
        // which sends control to the throwable consumer below.
        disposable= RxBus.getDefault()
                .toObservable(StepUpdateReturn.class)
                .timeout(4L,TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StepUpdateReturn>() {
                    @Override
                    public void accept(StepUpdateReturn stepUpdateReturn) throws Exception {
                        Log.i("BLETest","receive RxBus");
                        Map<String,Integer> m=stepUpdateReturn.getReturn();
                        // One event's map may hold several keys, and they are handled in the map's
                        // iteration order.
                        for (String key:m.keySet()) {
                            switch (key){
                                case "start":
                                    initNum();
                                    stepInfo.showProgress();
                                    stepUpdateTotalNum=m.get(key);//使用此变量记录需要加载的步数总量
                                    break;
                                case "update":
                                    updatedNum++;
                                    // Multiplying by 100 before dividing keeps integer precision:
                                    // 1 of 3 gives 100/3 = 33, whereas (1/3)*100 would give 0.
                                    int p=100*updatedNum/stepUpdateTotalNum;
                                    stepInfo.updateProgress(p);
                                    break;
                                case "end":
                                    stepInfo.dismissProgress(false);
                                    // Disposing here ends the subscription, so the 4-second
                                    // timeout cannot fire once the sync has finished.
                                    disposable.dispose();
                                    isDisposed=true;
                                    // The data is shown at once, and requestDayStep's callback
                                    // loads it again when today's count arrives.
                                    initStepData();
                                    requestDayStep();
                                    break;
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Reached on timeout or on any exception thrown in the event consumer;
                        // dismissProgress(true) marks this failure path, while the "end" event
                        // passes false.
                        Log.i("BLETest","timeout");
                        disposable.dispose();
                        isDisposed=true;
                        stepInfo.dismissProgress(true);
                        modelStepDeal.onStop();
                        initStepData();
                        requestDayStep();
                    }
                });
        isDisposed=false;
    }

    @Override
    public void requestDayStep() {
        modelStepToday.requestStepToday(new StepMotionToday.StepTodayResult() {
            @Override
            public void onReceive() {
                initStepData();
            }
        });
    }

    @Override
    public void initStepData() {
        Log.i("111","111");
        // Emits exactly one map and never calls onComplete.
        Observable observable=Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) throws Exception {
                emitter.onNext(modelGetStep.getStep());
            }
        });

        Observer observer=new Observer<Map<String, int[]>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Map<String, int[]> map) {
                stepDay.setData(map.get("day"));
                stepWeek.setData(map.get("week"));
                // Index 6 of the week array is shown as today's count, so that array must have at
                // least 7 entries.
                stepInfo.setTextAverageStep("当日步数："+map.get("week")[6]);
                stepMonth.setData(map.get("month"));
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void onStop() {
        modelStepDeal.onStop();
        // Guards against disposing a subscription that was never made or has already ended.
        if (!isDisposed)
            disposable.dispose();
    }

    @Override
    public void destroy() {
        // This only drops references and does not dispose the bus subscription, so onStop should
        // run first; the presenter must not be used after this call.
        modelStepDeal=null;
        modelGetStep=null;
        modelStepToday=null;
        stepInfo=null;
        stepMonth=null;
        stepDay=null;
        stepWeek=null;
    }
}
