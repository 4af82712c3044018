/*
 * Resumes the shared LivePublisher's audio recorder when run, after whatever delay its poster
 * chose.
 */
package cn.soldafen;

class ResumeRecordingTask implements Runnable {
    final LivePublisherAudioFocusListener listener;

    ResumeRecordingTask(LivePublisherAudioFocusListener listener) {
        this.listener = listener;
    }

    public void run() {
        LivePublisher.sInstance.mAudioRecorder.resume();
    }
}
