package com.midavel.android.posting_form;

import java.io.File;

public class GalleryItem {
	/** Локальный путь к файлу */
	public final File file;

	/** Время создания файла */
	public final long dateTaken;

	/** Длительность видео, если есть, иначе пустая строка */
	public final String videoDuration;

	/** Флаг видеофайла */
	public final boolean isVideo;

	/** Флаг выбора пользователем */
	public boolean isChecked;

	/**
	 * A positive duration marks a video. It is formatted as minutes and seconds within the hour, so
	 * lengths of an hour or more wrap around; 90000 ms gives "01:30".
	 */
	public GalleryItem(String path, long dateTaken, long videoDuration) {
		this.file = new File(path);
		this.dateTaken = dateTaken;

		// Zero or a negative value means a still image with an empty duration text.
		if(videoDuration > 0) {
			this.isVideo = true;
			this.videoDuration = String.format("%02d:%02d", (videoDuration / 60000) % 60, (videoDuration / 1000) % 60);
		} else {
			this.isVideo = false;
			this.videoDuration = "";
		}
	}
}
