/*
 * Maps a Wi-Fi connection to the hub to an Observable that asks the hub for its current OTA
 * progress through a Pigeon client task. A positive percentage updates the shared OtaUpdateState
 * with a scaled total progress, the phase index and a success result, and emits true. A missing or
 * non-positive percentage emits false without touching shared state. Any exception raised while
 * querying or reading the map is emitted as an error.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.thrift.generated.common.CompositeValue;
import com.ralrotor.firemarshal.thrift.generated.ota.Hub;

import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

class OtaProgressChecker implements Func1<HubWifiManager.WiFiConnection, Observable<Boolean>> {
  final HubManager hubManager;

  OtaProgressChecker(HubManager hubManager) {
    this.hubManager = hubManager;
  }

  @Override
  public Observable<Boolean> call(HubWifiManager.WiFiConnection wifiConnection) {
    return hubManager.hubClientManager.sendPigeonClientTask(
        wifiConnection,
        0,
        (connectionInfo) -> {
          Timber.d("Opened hub transport for hub thrift client to check if OTA is in progress");
          final Hub.Client client = connectionInfo.client;
          try {
            Map<String, CompositeValue> map = client.currentProgress();
            CompositeValue compositeValue = map.get("ota.progress.percent");
            if (compositeValue == null) {
              return Observable.just(false);
            }

            int otaPercentComplete = compositeValue.getIntegerValue();
            if (otaPercentComplete > 0) {
              OtaProgressManager.OtaUpdateState updateState =
                  OtaProgressManager.getSharedInstance(hubManager.context).getOtaUpdateState();
              // A map with a percent entry but no phase entry throws NullPointerException here,
              // which the catch below turns into an error Observable.
              String progressPhase = map.get("ota.progress.phase").getStringValue();
              int phaseIdx = OtaJobStateHelper.getSharedInstance(hubManager.context).getJobStateIdxFromKey(progressPhase);
              // Phase 1 spans 375 starting from 0; any other phase spans 30 starting from 30
              float maxScale, lastCompletedDownloadProgress;
              if (phaseIdx == OtaJobStateHelper.OtaJobStateNew) {
                maxScale = 375.0F;
                // The base stored here is read back below and added to the scaled phase progress,
                // so it must be set before that getter runs.
                OtaProgressManager.getSharedInstance(hubManager.context).setLastCompletedProgressState(OtaProgressManager.PROGRESS_ZERO);
              } else {
                OtaProgressManager.getSharedInstance(hubManager.context).setLastCompletedProgressState(OtaProgressManager.PROGRESS_SEND_COMPLETE);
                maxScale = 30.0F;
              }
              lastCompletedDownloadProgress = OtaProgressManager.getSharedInstance(hubManager.context)
                  .getLastCompletedProgressState();

              // Report progress
              float currentPhaseProgress = otaPercentComplete / 100f * maxScale;
              float totalProgress = lastCompletedDownloadProgress + currentPhaseProgress;
              updateState.setProgress(totalProgress);
              updateState.setProgressStateIdx(phaseIdx);
              updateState.setResult(Result.createWithSuccess());

              return Observable.just(true);
            } else {
              return Observable.just(false);
            }
          } catch (Exception e) {
            Timber.e(e, "Failed to query OTA progress");
            return Observable.error(e);
          }
        });
  }
}
