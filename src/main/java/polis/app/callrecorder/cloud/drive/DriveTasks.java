/*
 * Wraps the blocking Google Drive v3 calls the app needs as Tasks: creating a folder, searching
 * for a file or folder by exact name, and uploading a local file into a folder. Each call runs on
 * the instance's single background thread, and the caller attaches success and failure listeners
 * to the returned Task. An exception thrown by a request fails that Task.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveTasks
{
	/**
	 * There is one thread per instance, so requests made through the same DriveTasks run one at a
	 * time in the order they were submitted.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	private final Drive                  drive;

	/**
	 * Creates an instance of {@link DriveTasks} with a ready drive service.
	 */
	public DriveTasks(Drive drive)
	{
		this.drive = drive;
	}

	public Task<File> createFolder(final String folderName)
	{
		return Tasks.call(executor, () -> {
			File fileMetadata = new File();
			fileMetadata.setName(folderName);
			// This MIME type is what makes Drive create a folder rather than a plain file.
			fileMetadata.setMimeType("application/vnd.google-apps.folder");

			// Only the id field is requested, so the returned File carries little besides its id.
			return drive.files().create(fileMetadata)
					       .setFields("id")
					       .execute();
		});
	}

	public Task<FileList> findFile(final String fileName)
	{
		// quotes and backslashes in the name are escaped for the Drive query
		String query = "mimeType !='application/vnd.google-apps.folder'" + " and " + "name =" + "'"
				               + fileName.replace("\\", "\\\\").replace("'", "\\'") + "'";

		// The query has no parent clause, so a matching item anywhere in the drive space counts,
		// not only one inside a given folder.
		return Tasks.call(executor, () -> drive.files().list()
				                           .setSpaces("drive")
				                           .setQ(query)
				                           .execute());
	}

	public Task<FileList> findFolder(final String folderName)
	{
		// quotes and backslashes in the name are escaped for the Drive query
		String query = "mimeType ='application/vnd.google-apps.folder' and "
				               + "name ="
				               + "'" + folderName.replace("\\", "\\\\").replace("'", "\\'") + "'";

		return Tasks.call(executor, () -> drive.files().list()
				                           .setSpaces("drive")
				                           .setQ(query)
				                           .execute());

	}

	public Task<String> uploadFile(final String folderID, final java.io.File localFile)
	{
		return Tasks.call(executor, () -> {
			File fileMetadata = new File();

			// The uploaded file keeps the local file name and gets the given folder id as its only
			// parent.
			fileMetadata = fileMetadata.setName(localFile.getName())
					               .setParents(Collections.singletonList(folderID));

			FileContent mediaContent = new FileContent("audio/file", localFile);

			File file = drive.files().create(fileMetadata, mediaContent)
					            .setFields("id")
					            .execute();
			// A null result is turned into an IOException, so the Task fails instead of completing
			// with no id.
			if (file == null) {
				throw new IOException("Null result when requesting file creation.");
			}

			return file.getId();
		});
	}
}
