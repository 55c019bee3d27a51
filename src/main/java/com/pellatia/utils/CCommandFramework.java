/*
 * Declares the Java side of the native cfjni library, and every method here is a native instance
 * method, so callers create an instance and call straight into native code. The only Java state is
 * two static flags, which CTrackInfo.initNativeLibrary sets from the result of its native call.
 * Array and object arguments are passed by reference, so the native side can write into them for
 * the caller to read afterwards.
 */
package com.pellatia.utils;

import com.pellatia.library.CHolderAudioTrack;

public class CCommandFramework
{
	/**
	 * Runs once, when the class is first initialized, so the library is loaded before any native
	 * call. If loading fails, that first use throws UnsatisfiedLinkError and later uses of the
	 * class fail too.
	 */
	static
	{
		System.loadLibrary("cfjni");
	}
    /**
     * Starts false and is set true only by CTrackInfo.initNativeLibrary, when its native call
     * returns 0.
     */
    public static boolean isBetaVersion = false;
    /**
     * Stays false until CTrackInfo.initNativeLibrary runs, which sets it true on a 0 result and
     * false otherwise.
     */
    public static boolean isLibraryLoaded;
    public native int PSec_InitTry(Object object, Object Context, String SharedPreference, int[] ArrayArg_01);
    public native int PSec_GetNonce();
    public native int PSec_Init(Object obj, Object Context, String SharedPreference);
    public native int PSec_Rst(int IntegerArg_01, String NullPointerAccessException_01, int IntegerArg_02, byte ArrayArg_01[]);
    public native int Pellatia_Command_Init();
    public native int Pellatia_Command_SetMediaPath(String path);
    public native int Pellatia_Command_SetDatabasePath(String path);
    public native int Pellatia_Command_ImportSystemPlaylist(String name, java.lang.Object trackarg[], int trackCnt);
    public native int Pellatia_Command_Sort(int type);
    public native int Pellatia_Command_SetSortOrder(int playlistId);
    /**
     * Native code receives references to the caller's arrays and cannot replace them, so callers
     * must pass arrays that are already allocated.
     */
    public native int Pellatia_Command_PollUpdates(int updateArg[], int playListIdList[]);
    /**
     * This overload takes a String and returns one, and Java strings are immutable, so any result
     * comes back only through the return value.
     */
    public native String Pellatia_Command_GetTrackInfo(int trackId, int infoType,String buffer);
    public native void Pellatia_Command_GenerateColorTable(byte graphData[], int width, int height);
    public native int Pellatia_Command_TerminatePollUpdates();
    public native int Pellatia_Command_Terminate();
    public native int Pellatia_Command_GetTrackList(int playListId, String uri, int startIndex, int count,int trackIdList[], int trackTypeList[]);
    public native int Pellatia_Command_SetTrackList(String playListUri, int trackId[], int count);
    public native int Pellatia_Command_GetMultiLevelTrackList(int trackId,String filter, int sortOrder, int groupBy, int start, int count,int trackIdList[], int trackTypeList[]);
    public native int Pellatia_Command_GetMultiLevelTrackCount(int trackId,String filter, int sortOrder, int groupBy);
    public native int Pellatia_Command_GetTrackCount(int playListId, String uri);
    public native int Pellatia_Command_SetActivePlayList(int trackId, String uri,int trackType);
    public native int Pellatia_Command_RemoveTrackFromFavoriteList(int playListId, String trackUri, int infoId, int trackType);
    public native int Pellatia_Command_CreateCustomPlayList(int playListType, String playListUri, int infoId[],int infoIdLength, int trackType);
    public native int Pellatia_Command_RemoveCustomPlayList(int playListType, String playListUri);
    public native int Pellatia_Command_CheckNoRecords();
    public native int Pellatia_Command_GetSpectrumData(int audioFrameDataLeft[],int audioFrameDataRight[]);
    public native int Pellatia_Command_Play(int trackId);
    public native int Pellatia_Command_PlayFile(String fileURL);
    public native int Pellatia_Command_PlayFrom(int trackIndex);
    /**
     * These six entry points take no arguments and return nothing, so they report no status back
     * to Java.
     */
    public native void Pellatia_Command_UIERun();
    public native void Pellatia_Command_VSPRun();
    public native void Pellatia_Command_AudioRun();
    public native void Pellatia_Command_PPMRun();
    public native void Pellatia_Command_AVRun();
    public native void Pellatia_Command_CFERun();
    /**
     * The PlaybackSettings object is passed by reference, so native code can read or write its
     * fields.
     */
    public native int Pellatia_Command_CrossFadeInfo(PlaybackSettings playbackSettings);
    public native int Pellatia_Command_Stop(int trackId);
    public native int Pellatia_Command_Pause();
	public native int Pellatia_Command_Seek(int seekValueSeconds);
	public native void Pellatia_Command_SetAudioTrack(CHolderAudioTrack holderAudioTrack);
	/**
	 * Overloads of Pellatia_Command_GetTrackInfo are told apart by their last parameter: a String
	 * buffer, an int array or a CTrackInfo object to fill.
	 */
	public native int Pellatia_Command_GetTrackInfo(int trackId, int trackType, int trackMetaData[]);
	/**
	 * CTrackInfo exposes public fields for the title, album, artist, genre, times and ids, which
	 * this overload can set directly.
	 */
	public native int Pellatia_Command_GetTrackInfo(int trackId, CTrackInfo trackInfo);
    public native int Pellatia_Command_SetVisualEffect(int contextId, int effectId, int indexPosition, int drawintColor,int fillColor, AlbumArtFadeTask albumArtFadeTask);
    public native int Pellatia_Command_SetDisplayProperty(EmptyHolder displayProperty);
    public native int Pellatia_Command_ScanDrive();
    public native int Pellatia_Command_ScanOneFile(String fileURL);
    public native int Pellatia_Command_Checkdeletedtrack();
    public native void Pellatia_Command_SetGEQState(int equaliserBandValues);
    public native void Pellatia_Command_SetBassValue(float valueOfBass);
    public native void Pellatia_Command_SetTrebleValue(float valueOfTreble);
    public native void Pellatia_Command_SetReverbEnvironment(int environment);
    /**
     * Declared with a double, unlike SetShuffleMode's int, so an int argument widens implicitly
     * and a fractional value reaches native code unchanged.
     */
    public native int Pellatia_Command_SetRepeatMode(double Mode);
	public native int Pellatia_Command_SetShuffleMode(int Mode);
	public native int Pellatia_Command_AddAudioBookmark(int trackID, int audioBookMarkPosition);
	/**
	 * Returns a String array, and RemoveAudioBookmark identifies a bookmark by a String rather
	 * than by a position.
	 */
	public native String[] Pellatia_Command_GetAudioBookmarks(int trackID, int[] audioBookMarkPositionArray);
	public native void Pellatia_Command_RemoveAudioBookmark(int trackID, String audioBookMarkName);
	public native void Pellatia_Command_SetSA(int sa);
	public native void Pellatia_Command_SetSW(int sw);
    public native int Pellatia_Command_RescanMedia(int type);
	public native int Pellatia_Command_SetDecodingMode(int mode);
	public native int Pellatia_Command_ChangeTrack(int index, int playListType);
    public native int Pellatia_Command_ComputeGraphData(int[] audioFrameData, int[] graphData,int length);
    public native String Pellatia_Command_GetFolderData(int playlistID,int []counts,int[] folderHandle,int []folderType,int []folderCount);
    public native int Pellatia_Command_GetFolderTrackList(int folderHandle,int start, int[] infoIdList);
    public native String[] Pellatia_Command_GetFavoriteCount(int count,int[] categoryMetaData,String[] favoriteURIs);
}
