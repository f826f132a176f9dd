/*
 * Splits PDF files into one file per outline bookmark at chosen bookmark levels, using iText for
 * reading and writing and commons-io/commons-exec for files and commands. main reads every option
 * from CmdParserPDFsplit. It then runs these steps in order: the optional rewrite of each input
 * (saveToLatestPDFversion), the before-command, the optional emptying of the output folder,
 * splitFile for each input, and finally the after-command. splitFile writes each matching
 * bookmark's page range through pdfSplitIntoTwo and then joins extra PDFs before or after it with
 * concatFile. Both the rewrite and the join first rename the target to dummy.pdf in its own folder
 * and write the result back under the original name.
 */
package com.calronex.pdfsplit;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class SplitPDF {

	/**
	 * For each input path, the file is moved aside to dummy.pdf and fixPDFversion copies it back
	 * to the original path. If the rename fails, the read of dummy.pdf fails and the original path
	 * is left as it was.
	 */
	private void saveToLatestPDFversion(List iFiles) {

		Iterator outerIterator = iFiles.iterator();

		while (outerIterator.hasNext()) {

			// iFile.pdf -> dummy.pdf -> iFile.pdf
			String mainPDF =   outerIterator.next().toString();
	        String dummyFilename  = FilenameUtils.concat(FilenameUtils.getFullPath(mainPDF),
	        		  											              "dummy.pdf");
	        File dummyFile        = new File(dummyFilename);
	        // Removes a leftover dummy.pdf so the rename below has a free target.
	        if (dummyFile.exists()) {
	        	if (!dummyFile.delete()) {
	      	      System.out.println("[Error] Impossible to delete  -> " + dummyFilename + " fix PDF version failed...");
	        	}
	        }           
	        File file             = new File(mainPDF);
	        boolean renameOk      = file.renameTo(new File(dummyFilename));
	        String fileToConcat1  = dummyFilename;
	        String FileToConcat2  = mainPDF;
	        
			// rewrite dummy.pdf to iFile.pdf
			String[] concatArgs = new String[]{fileToConcat1,FileToConcat2 };
			// Reads the renamed copy and writes the result back under the original name. If that
			// fails, the renamed copy is put back, so the original file is kept.
			if (!fixPDFversion(concatArgs) && renameOk) {
				file.delete();
				dummyFile.renameTo(file);
			}
	        
	        // After a successful rewrite the renamed copy is no longer needed.
	        if (dummyFile.exists()) {
	        	if (!dummyFile.delete()) {
	      	      System.out.println("Impossible to delete  -> " + dummyFilename + "concatenation failed...");
	        	}
	        }           
		} // while	
	}
	
	/**
	 * Every argument but the last is an input and the last is the destination. Pages are appended
	 * in argument order through one PdfCopy, and each input's bookmarks are shifted by the pages
	 * before it. For example, if file1 has 3 pages, a file2 bookmark on page 1 becomes page 4.
	 * Returns true only after the document is closed. With fewer than two arguments it prints
	 * usage and returns false. saveToLatestPDFversion passes exactly two entries, so only the
	 * first is read.
	 */
	private boolean fixPDFversion(String[] args) {

		if (args.length < 2) {
			System.err.println("arguments: file1 [file2 ...] destfile");
        } else {
			FileOutputStream outputStream = null;
			try {
				int n;
				PdfReader reader;
				int pageOffset = 0;
				ArrayList master = new ArrayList();
				int f = 0;
                String outFile = args[args.length - 1];
                System.out.println("Fix PDF version started -> " + new Date() + " " + outFile);
                Document document = null;
                PdfCopy  writer   = null;
                while (f < args.length - 1) {
                    // we create a reader for a certain document
                    reader = new PdfReader(args[f]);
                    reader.consolidateNamedDestinations();
                    // we retrieve the total number of pages
                    n = reader.getNumberOfPages();
                    List bookmarks = SimpleBookmark.getBookmark(reader);
                    if (bookmarks != null) {
                        // The first input has offset 0, so its bookmarks are used unshifted.
                        if (pageOffset != 0){
                            SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);
                        }
                        master.addAll(bookmarks);
                    }
                    pageOffset += n;
                // The document and writer are built only from the first reader, so the output's
                // initial page size is the first input's page 1. Later readers add pages to the
                // same writer.
                if (f == 0) {
                    // step 1: creation of a document-object
                    document = new Document(reader.getPageSizeWithRotation(1));
                    // step 2: we create a writer that listens to the document
                    outputStream = new FileOutputStream(outFile);
                    writer = new PdfCopy(document, outputStream);
                    // step 3: we open the document
                    document.open();
                }
                // step 4: we add content
                PdfImportedPage page;
                // Pages are numbered from 1, so i is incremented before use and runs 1..n.
                for (int i = 0; i < n; ) {
                    ++i;
                    page = writer.getImportedPage(reader, i);
                    writer.addPage(page);
                }
                // Once all of a reader's pages are copied, the writer is told to release what it
                // holds for that reader.
                writer.freeReader(reader);
                ++f;
            }
            // Outlines are set only when at least one input had bookmarks.
            if (!master.isEmpty()){
                writer.setOutlines(master);
            }
            // step 5: we close the document
            document.close();
            System.out.println("Fix PDF version ended   -> " + new Date() + " " + outFile);
            return true;
            } catch (Exception e) {
	        	e.printStackTrace();
	        	// A failed fix leaves no output file open.
	        	IOUtils.closeQuietly(outputStream);
	        }
        }		
		return false;
	}
	
	/**
	 * Joins concatPDF before (after false) or after (after true) mainPDF and stores the result
	 * under mainPDF. The original is renamed to dummy.pdf first, so the new file can be written at
	 * the same path. If the rename fails, nothing is joined and mainPDF is untouched.
	 */
	private void concatFile(String mainPDF, String concatPDF, boolean after) {
		// Set while dummy.pdf is the only copy of mainPDF, so a failed join can put it back.
		File renamedFile = null;
		try {
			// concat PDF-file before or after given PDF-file
	        String dummyFilename  = FilenameUtils.concat(FilenameUtils.getFullPath(mainPDF),
	        		  											              "dummy.pdf");
	        File dummyFile        = new File(dummyFilename);
	        if (dummyFile.exists()) {
	        	if (!dummyFile.delete()) {
	      	      System.out.println("[Error] Impossible to delete  -> " + dummyFilename + " concatenation failed...");
	        	}
	        }           
	        File file             = new File(mainPDF);
	        boolean renameOk      = file.renameTo(new File(dummyFilename));
	        String fileToConcat1 = null;
	        String FileToConcat2 = null;
	        if (after) {
		        fileToConcat1  = dummyFilename;
		        FileToConcat2  = concatPDF;
	        } else {
	        	fileToConcat1 = concatPDF;
		        FileToConcat2 = dummyFilename;		        
	        }
	        
	        if (renameOk) {
	        	renamedFile = dummyFile;
		    	PdfReader reader1 = new PdfReader(fileToConcat1);
				PdfReader reader2 = new PdfReader(FileToConcat2);
				// Writing to mainPDF is only possible because the rename moved the original out of
				// the way.
				PdfCopyFields copy = new PdfCopyFields(new FileOutputStream(mainPDF));
				copy.addDocument(reader1);
				copy.addDocument(reader2);
				copy.close();
				// Cleared only after close, so an exception while reading or writing leaves it set
				// and the restore below runs.
				renamedFile = null;
	        }
	        
	        if (dummyFile.exists()) {
	        	if (!dummyFile.delete()) {
	      	      System.out.println("Impossible to delete  -> " + dummyFilename + "concatenation failed...");
	        	}
	        }          
		}
		catch (FileNotFoundException e) {
		      System.out.println("[Error] "  + e.getMessage());
		} catch (IOException e) {
		      System.out.println("[Error] " +  e.getMessage());			
		} catch (DocumentException e) {
			System.out.println("[Error] " +  e.getMessage());
		}	
		// Restore: drops the partial mainPDF and moves the renamed original back.
		if (renamedFile != null) {
			new File(mainPDF).delete();
			renamedFile.renameTo(new File(mainPDF));
		}
	}

	/**
	 * Empties the folder but keeps the folder itself. Any IOException, such as a missing folder,
	 * ends the whole process with status 1.
	 */
	private void cleanFolder(String OFolder) {

		// Cleanup output folder
		try {
			System.out.println("Clean output folder   -> " + new Date() + " " + OFolder);
			FileUtils.cleanDirectory(new File(OFolder));
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}		
	}
	
	/**
	 * Null means no command is configured. Otherwise the string is parsed as one command line and
	 * run with exit value 0 expected and a 60-second watchdog. A nonzero exit or a failure to
	 * start ends the process with status 1.
	 */
	private void execCmd(String cmdFile) {
		
		if (cmdFile != null) {
        	System.out.println("Executing command-file -> " + cmdFile);
            CommandLine commandLine = CommandLine.parse(cmdFile);
            DefaultExecutor executor = new DefaultExecutor();
            executor.setExitValue(0);
            ExecuteWatchdog watchdog = new ExecuteWatchdog(60*1000);
            executor.setWatchdog(watchdog);
            try {
                executor.execute(commandLine);
            } catch (ExecuteException e) {
            	System.out.println("[Error] " + e.getMessage());
            	System.exit(1);
            } catch (IOException e) {
            	System.out.println("[Error] " + e.getMessage());
            	e.printStackTrace();
            	System.exit(1);
            }         
    	}		
	}
	
    /**
     * Create a new PDF by splitting given one.
     * 
     * @param iFileReader  		Input Reader PDF-file
     * @param outputFile   		Output Writer PDF-file
     * @param beginPagenumber 	First page to include
     * @param endPagenumber  	Last page to include 
     * @return					true when the new PDF is written
     */
	public boolean pdfSplitIntoTwo(PdfReader iFileReader,
							    String outputFile,
							    int beginPagenumber,
							    int endPagenumber,
							    List kidBookmarks,
							    int compressLevel) {

		// On success the stream is closed by orgDocument.close; it is closed here explicitly only
		// in the catch.
		FileOutputStream outputStream = null;
		try {
			// n is the last page.
			int n =  iFileReader.getNumberOfPages();

			Document orgDocument = null;
			PdfWriter writer = null;

			// Requires begin <= end and 0 <= begin <= n. An end past the last page is clamped: a
			// bookmark ending at page 12 in a 10-page file copies through page 10.
			if (beginPagenumber > endPagenumber)
				throw new DocumentException("You can't split this document at begin page " + beginPagenumber + " and end page "
						+ endPagenumber );

			if ((beginPagenumber < 0) || (beginPagenumber > n))
				throw new DocumentException("You can't split this document at begin page " + beginPagenumber
						+ "; there is no such page.");

			if (endPagenumber > n)
				endPagenumber = n;
			orgDocument = new Document(iFileReader.getPageSizeWithRotation(beginPagenumber));
			outputStream = new FileOutputStream(outputFile);
			writer = PdfWriter.getInstance(orgDocument, outputStream);
			// A negative level keeps the writer's defaults; otherwise it sets that level and full
			// compression.
			if (compressLevel >= 0) {
				writer.setCompressionLevel(compressLevel);
				writer.setFullCompression();
			} // if
			orgDocument.open();

			PdfImportedPage page;

			// direct content
			PdfContentByte cb = writer.getDirectContent();

			for (int i = beginPagenumber; i <= endPagenumber; i++) {
				// Set before newPage, so each new page takes the source page's size, including its
				// rotation.
				orgDocument.setPageSize(iFileReader.getPageSizeWithRotation(i));
				orgDocument.newPage();
				page = writer.getImportedPage(iFileReader, i);
				int rotation = iFileReader.getPageRotation(i);
				// For 90 or 270 degree pages the size above already has width and height swapped.
				// The matrix (0,-1,1,0,0,h) turns the content and lifts it by h. Example: a
				// 595x842 page rotated 90 gives an 842x595 page and h = 595.
				if (rotation == 90 || rotation == 270) {
					cb.addTemplate(page, 0, -1f, 1f, 0, 0, iFileReader.getPageSizeWithRotation(i)
							.getHeight());
				} else {
					cb.addTemplate(page, 1f, 0, 0, 1f, 0, 0);
				} // if
			} // for
			// Renumbers bookmarks so beginPagenumber becomes page 1. With begin 5 the shift is -4,
			// so page 7 maps to 3.
			SimpleBookmark.shiftPageNumbers(kidBookmarks, -(beginPagenumber - 1), null);
	        writer.setOutlines(kidBookmarks);
			orgDocument.close();
			// The kid bookmarks are the outline entries of the source, which a split at the next
			// level uses again, so once written they are moved back to their source pages.
			SimpleBookmark.shiftPageNumbers(kidBookmarks, beginPagenumber - 1, null);
			return true;
		} catch (Exception e) {
		      System.out.println("[Error] " +  e.getMessage());
		      // A failed split leaves no output file open.
		      IOUtils.closeQuietly(outputStream);
		} // try - catch
		return false;
	} // pdfSplitIntoTwo()	
	
	/**
	 * Options are read once and apply to every input file. startLevel and endLevel are only
	 * initial values, because splitFile recomputes both from bLevel.
	 */
	public static void main(String[] args) {

		SplitPDF splitMe    = new SplitPDF();         // Create instance
		CmdParserPDFsplit parseArgs = new CmdParserPDFsplit(args);
		String iFile = parseArgs.getIFile();          // Input pdf-file
		String oFolder = parseArgs.getOFolder();      // Output folder for resulting pdf-files
		int compressLevel = parseArgs.getCompressLevelInt();
		int bLevel = parseArgs.getBLevelInt();
		int startLevel = 0;
		int endLevel = 0;
		boolean dump = parseArgs.getDump();
		boolean renamePDF = parseArgs.getRenamePDF();
		boolean cleanOutputFolder = parseArgs.getCleanOutputFolder();
		boolean fixVersion = parseArgs.getFixVersion();
		boolean uniqueSplitFilename = parseArgs.getUniqueSplitFilename();
		String beforeCmd = parseArgs.getBeforeCmd();
		String afterCmd = parseArgs.getAfterCmd();
		String cFileAfter  = parseArgs.getCFileAfter();
		String cFileBefore = parseArgs.getCFileBefore();
		String version = parseArgs.version;
		String wildcard =  parseArgs.getWildcardMatch();
		List iFiles =  parseArgs.getIFiles();         // List of PDF files to split

		// The rewrite runs on the input files before any command or cleaning.
		if (fixVersion) {
			splitMe.saveToLatestPDFversion(iFiles);    // Saving PDF as next version 
		}
		splitMe.execCmd(beforeCmd);
		// Emptying happens before splitting, so only this run's output remains.
		if (cleanOutputFolder) {
			splitMe.cleanFolder(oFolder);
		}
		Iterator iterator =  iFiles.iterator();
		// With no inputs only this message is printed; the loop is skipped and the after-command
		// still runs.
		if (iFiles.size() == 0) {
			System.out.println("Split process started -> " + new Date() + " Oeps, no files find,...");
		}
		while (iterator.hasNext()) {
			iFile =  iterator.next().toString(); 
			// Split given filename
			splitFile(splitMe, iFile, oFolder, bLevel, startLevel, endLevel, cFileAfter,
					  cFileBefore,dump, renamePDF, uniqueSplitFilename,
					  version, compressLevel, wildcard);
        } // while
		splitMe.execCmd(afterCmd);
		System.out.println("Split process ended   -> " + version + ", have a nice day... ");
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The separator appended to the base
	 * stops "/out2/x" from matching folder "/out". A null or empty folder means the current
	 * directory. A null file, such as a concat that climbs above the root, or an IOException gives
	 * false.
	 */
	private static boolean isInsideFolder(String folder, String file) {
		if (file == null) {
			return false;
		}
		try {
			String base = new File(folder == null || folder.isEmpty() ? "." : folder).getCanonicalPath();
			String target = new File(file).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Handles one input. dump prints the bookmark list and exits the whole process. A bLevel of
	 * 999 uses only the level from getHighestBookmarkLevel, -1 uses levels 1 through it, 0 copies
	 * the file whole, and any other value uses that single level.
	 */
	private static void splitFile(SplitPDF splitMe, String iFile, String oFolder, int bLevel, int startLevel, int endLevel, String cFileAfter, String cFileBefore, boolean dump, boolean renamePDF, boolean uniqueSplitFilename, String version, int compressLevel, String wildcard) {
		Bookmark bookmark = new Bookmark(iFile);
        // Dump bookmark-list
		if (dump) {
        	bookmark.dumpBookMarkList();
            System.exit(0);
        }
        // Set range based on bLevel
        startLevel = bLevel; 
        endLevel   = bLevel;
        // Both bounds come from the same call, so the loop runs once.
        if (bLevel == 999) {
        	// Highest bookmark level only
        	startLevel = bookmark.getHighestBookmarkLevel();
        	endLevel   = bookmark.getHighestBookmarkLevel();
        }
        if (bLevel == -1) {
        	// First to highest bookmark level
        	startLevel = 1;
        	endLevel   = bookmark.getHighestBookmarkLevel();
        }	
        // Split
		System.out.println("Split process started -> "  + new Date() + " into folder " + oFolder + "\\..., please be patient...");
        PdfReader iFileReader = null;
		try {
			// A single reader is shared by every split of this input.
			iFileReader = new PdfReader(iFile);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		// The counter runs across all levels of this input, so unique names do not repeat between
		// levels. It restarts at 0 for each input.
		int incUnique = 0;
		for (int iLevel = startLevel; iLevel <= endLevel; iLevel++) {
			int numberOfFiles = 0;
			// Split original pdf into multiple filed based on bookmark location
			if (bLevel != 0) {
				List<Bookmark> pdfBookmarkList = bookmark.getBookmarkList();
				Iterator iterator = pdfBookmarkList.iterator();				
	        	while (iterator.hasNext()) {
	        		List kidBookmark = null;
	        		String bookmarkName = null;
	        		String bookmarkFile  = null;
	        		Bookmark bookmarkItem = (Bookmark) iterator.next();
	        		// We want all the files at one level
	        		if (bookmarkItem.getLevel() == iLevel) {
	        			// Generate full pdf-filename with path
	        			if (uniqueSplitFilename) {
			            	// Example: the third split of report.pdf at level 2 becomes
			            	// "report_Level 2_2.pdf".
			            	bookmarkName = FilenameUtils.getBaseName(iFile) + "_Level " + iLevel + "_" + incUnique++ + ".pdf";
			            } else {
	        			    // Bookmarks with the same title at one level map to one path, and the
	        			    // later split replaces the earlier file.
	        			    bookmarkName = bookmarkItem.getBookmarkName() + ".pdf";
			            }    
			            // Apply selection criteria
        				if (FilenameUtils.wildcardMatchOnSystem(bookmarkItem.getBookmarkName(), wildcard)) {        			            
	        			    // The wildcard is matched against the bookmark title, not the
	        			    // generated file name, so unique names are filtered the same way.
	        			    bookmarkFile = FilenameUtils.concat(oFolder, bookmarkName);
	        			    // Keeps titles such as "../x" from writing outside oFolder; such
	        			    // bookmarks are skipped.
	        			    if (!isInsideFolder(oFolder, bookmarkFile)) {
	        			    	System.out.println("[Error] Bookmark name does not resolve to a file in the output folder -> " + bookmarkName);
	        			    	continue;
	        			    }
				            kidBookmark = bookmarkItem.getKidBookmarks();             // Add bookmarks to split pdf
				            // Create new pdf; one that fails is not counted and nothing is joined to it
				            if (!splitMe.pdfSplitIntoTwo(iFileReader, bookmarkFile, 
				            		                bookmarkItem.getBeginPage(), 
				            		                bookmarkItem.getEndPage(), 
				            		                kidBookmark, compressLevel)) {
				            	continue;
				            }
				            // Counts only splits that were written.
				            numberOfFiles++;
				            // concat PDF-file before -> sourcePdf
         				    if (cFileBefore != null) { splitMe.concatFile(bookmarkFile, cFileBefore, false); }	
				            // concat PDF-file after  -> sourcePdf
				            if (cFileAfter  != null) { splitMe.concatFile(bookmarkFile, cFileAfter,  true);  }
        				} // if
	        		} // if
				} // while
			} else {
			// Copy whole document to output folder
			String destFile = FilenameUtils.concat(oFolder, FilenameUtils.getName(iFile));
			// With level 0 the loop runs once and copies the input unchanged; numberOfFiles stays
			// 0.
			System.out.println("Copying source pdf    -> " + new Date() + " [" + iFile + "] to destination pdf [" + destFile + "]");
			try {
				// If the copy fails, concatFile finds no file to rename and leaves the folder as
				// it is.
				FileUtils.copyFile(new File(iFile), new File(destFile));
			} catch (IOException e) {
		      System.out.println("[Error] "  + e.getMessage());
			}
			// concat PDF-file before -> sourcePdf
			if (cFileBefore != null) { splitMe.concatFile(destFile, cFileBefore, false); 	}	
            // concat PDF-file after  -> sourcePdf
            if (cFileAfter  != null) { splitMe.concatFile(destFile, cFileAfter,  true);  	}
			} // if
	        // Printed once for each level.
	        System.out.println("Split process ended   -> " + new Date() + " " + numberOfFiles + " PDF-files created...");
		} // for
        // Runs after all levels, since the shared reader was opened from this path. moveFile fails
        // if the .org file already exists, and the source then keeps its name.
        if (renamePDF) {
        	// Rename original pdf
        	String renameToFile = iFile + ".org";
        	System.out.println("Renaming file to      -> " + new Date() + " " + renameToFile);
        	try {
				FileUtils.moveFile(new File(iFile), new File(renameToFile));
			} catch (IOException e) {
		      System.out.println("[Error]: " + e.getMessage());
			}				
        }
	}
}
