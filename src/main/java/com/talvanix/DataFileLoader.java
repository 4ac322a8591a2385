package com.talvanix;

import com.talvanix.data.DataFile;

import java.io.InputStream;

/**
 * Load raw, internal data files to classes
 * 
 */
public class DataFileLoader extends Thread
{
	/**
	 * Two parts per file (data, then index) across both decks. For example, 3 demo files and 3
	 * full files give 12 parts.
	 */
	final int progressParts;
	int doneProgressParts = 0;
	int filesParsed = 0;
	
	final SplashActivity splash;
	
	public DataFileLoader(SplashActivity splash) {
		super("DataFileLoader");
		this.splash = splash;
		
		//Cache progress parts for all data files
		progressParts = (Constants.demoDeckDataFiles.length + Constants.fullDeckDataFiles.length) * 2;
	}
	
	/**
	 * Any failure is shown as a toast. If the full deck fails, the demo deck is not loaded.
	 */
	@Override
	public void run()
	{
		try
		{
			//Load full deck cards first
			loadFileList(Constants.fullDeckDataFiles, Constants.fullDeckIndexFiles);
			// loadFileList only loads when dataFiles is null, so it must be moved out and cleared
			// before the demo deck loads.
			DataFile.fullDataFiles = DataFile.dataFiles;
			DataFile.dataFiles = null;
			
			//Set first data file as active
			DataFile.setActive(0);
			
			//Load demo deck cards next
			loadFileList(Constants.demoDeckDataFiles, Constants.demoDeckIndexFiles);
			// The demo deck is also left in dataFiles.
			DataFile.demoDataFiles = DataFile.dataFiles;
		}
		catch (Exception e){System.out.println(e);e.printStackTrace();Dialog.alert(e.toString());}
	}
	
	
	private void loadFileList(int[] fileList, int[] indexList) throws Exception{
		//Check if already loaded
		if (DataFile.dataFiles == null){

			//Load array
			DataFile.dataFiles = new DataFile[fileList.length];
			for (int i=0;i<fileList.length;i++){
				//Read file data
				InputStream _dataFile = splash.getResources().openRawResource(fileList[i]);
				//Read index data
				InputStream _dataIndex = splash.getResources().openRawResource(indexList[i]);
				//Create byte arrays
				byte[] dataFileBytes = new byte[_dataFile.available()];
				// Buffers are sized by available() and each is filled by a single read().
				byte[] dataIndexBytes = new byte[_dataIndex.available()];
				//Read content into array
				_dataFile.read(dataFileBytes);
				_dataIndex.read(dataIndexBytes);
				_dataFile.close();
				_dataIndex.close();
				//Create and load into array, send this thread for progress updating
				DataFile.dataFiles[i] = new DataFile();
				DataFile.dataFiles[i].loadDataFile(this, dataFileBytes);
				// File n reports part 2n+1 after its data and part 2n+2 after its index.
				updateProgress((filesParsed*2) + 1);
				splash.updateProgress(((filesParsed*2) + 1)*100/progressParts);
				DataFile.dataFiles[i].loadSearchFile(this, dataIndexBytes);
				updateProgress((filesParsed*2) + 2);
				//Increment files parsed counter
				filesParsed++;
			}
			
		}//end not parsed yet
		
		else{
			//Update for bypassed deck
			updateProgress(fileList.length * 2);
			// A skipped deck still counts its parts so later percentages line up.
			filesParsed += fileList.length;
		}
	}
	
	/**
	 * Update loading progress
	 * @param doneProgressParts Total parts done for all data files
	 */
	public void updateProgress(int doneProgressParts){
		this.doneProgressParts = doneProgressParts;
		// With sub-progress 0/1, this reports whole parts only. For example, 3 of 12 parts gives
		// 300/12 = 25%.
		updateProgress(0, 1);
	}
	
	/**
	 * Update loading progress counters
	 * @param subProgressPartsDone Number of parts done since last update
	 * @param subProgressParts Number of parts used for calculations			
	 */
	public void updateProgress(int subProgressPartsDone, int subProgressParts){
		//Calculate progress percent
		int progress = (this.doneProgressParts*100 + subProgressPartsDone*100/subProgressParts)/progressParts;
		//Update UI thread
		splash.updateProgress(progress);
	}
}
