/*
 * Reads the outline of a PDF with iText and flattens it into a list of Bookmark objects, each
 * holding a title, a nesting level starting at 1, and an inclusive page range. The constructor
 * that takes a file name drives the work. setRecursiveBookmarksFromPdf walks the bookmark tree
 * depth-first, parents before their kids, and gives every entry an end page of page count plus
 * one. updateBookmarkListWithEndPage then narrows each end page from the bookmarks that follow it.
 * The same class is both the list holder and a list element; elements come from the no-argument
 * constructor and are filled by setters.
 */
package com.calronex.pdfsplit;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class Bookmark {

    private String bookmarkName;
    /**
     * Depth in the outline: 1 for top-level entries, one more for each nesting step.
     */
    private int level;
    /**
     * Begin and end are 1-based page numbers, both inclusive once updateBookmarkListWithEndPage
     * has run.
     */
    private int beginPage;
    private int endPage;
    /**
     * Filled only on the holder instance; element instances leave it null.
     */
    private List<Bookmark> bookmarkList = null;
    private String pdfFileToSplit;
    private int highestBookmarkLevel;
    /**
     * The raw iText child list of this entry, kept as read and not converted to Bookmark objects.
     */
    private List kidBookmarks = null;
    
    /*
     * Reads all bookmarks of the given PDF into the bookmark list.
     */
    public Bookmark(String pdfFileToSplit){
        setPdfFileToSplit(pdfFileToSplit);
        System.out.println("Reading bookmarks     -> " + (new Date()) + " Input file: "+pdfFileToSplit );
        setRecursiveBookmarksFromPdf();
    }
    public Bookmark(){
    }
    public void setKidBookmarks(List kidBookmark) {
        this.kidBookmarks = kidBookmark;
    }
    public List getKidBookmarks() {
        return this.kidBookmarks;
    }
    public List<Bookmark> getBookmarkList() {
        return bookmarkList;
    }
    public int getHighestBookmarkLevel(){
        return this.highestBookmarkLevel;
    }
    /**
     * Only ever raises the stored value, so a smaller argument changes nothing.
     */
    public void setHighestBookmarkLevel(int highestBookmarkLevel){
        if (getHighestBookmarkLevel() < highestBookmarkLevel)
        this.highestBookmarkLevel = highestBookmarkLevel;
    }
    public String getPdfFileToSplit() {
        return this.pdfFileToSplit;
    }
    public void setPdfFileToSplit(String pdfFileToSplit) {
        this.pdfFileToSplit = pdfFileToSplit;
    }
    /**
     * Opens its own reader on each call, apart from the reader used for the bookmark list. The
     * result only tells whether getBookmark returned a list.
     */
    public boolean isBookMarkFound() {
        PdfReader pdfReader     = null;
        List      bookmarks = null;
        try {
            pdfReader       = new PdfReader(getPdfFileToSplit());
        } catch (IOException e) {
            e.printStackTrace();
            // A file that cannot be read has no bookmark to find.
            return false;
        }
        bookmarks = SimpleBookmark.getBookmark(pdfReader);
        if (bookmarks == null) {
            return false;
        } else {
            return true;
        }
    }
    

    /**
     * Rebuilds bookmarkList from scratch on each call, so earlier entries are dropped.
     */
    public void setRecursiveBookmarksFromPdf() {
        bookmarkList = new Vector<Bookmark>();
        PdfReader pdfReader     = null;
        int numberOfPages=0;
        try {
            pdfReader       = new PdfReader(getPdfFileToSplit());
            // The extra page lets a last bookmark come out right after the later minus one: a
            // 10-page file gives 11, and the last section ends on page 10.
            numberOfPages = pdfReader.getNumberOfPages()+1;
        } catch (IOException ex) {
            ex.printStackTrace();
            // A PDF that cannot be read ends the program with status 1.
            System.exit(1);
        }
        setHighestBookmarkLevel(0);
        List      bookmarks = SimpleBookmark.getBookmark(pdfReader);
        // A PDF without an outline leaves the list empty, and the end-page pass then has nothing
        // to do.
        if (bookmarks != null) {
            extractBookmarksFromKid(numberOfPages, bookmarks, 0);
        }
        updateBookmarkListWithEndPage();
    }

    /**
     * @param numberOfPages Number of pages +1, used as initial end page.
     * @param bookmarkKid List contains Bookmarks
     * @param bookmarkLevel Level in hierarchy.
     */
    private void extractBookmarksFromKid(int numberOfPages, List bookmarkKid, int bookmarkLevel){
        for (int n = 0;n < bookmarkKid.size(); n++){
            // Each outline entry is a map read under the keys "Title", "Page" and "Kids".
            HashMap levelBookmark = (HashMap)bookmarkKid.get(n);
            Bookmark bookmark = new Bookmark();
            bookmark.setBookmarkName((String)levelBookmark.get("Title"));
            // Ends the program if the entry carries no page.
            bookmark.setBeginPage((String)levelBookmark.get("Page"));
            bookmark.setLevel((bookmarkLevel +1));
            bookmark.setEndPage(numberOfPages);  //init to max. number of pages +1
            setHighestBookmarkLevel(bookmarkLevel +1);  //init higest bookmarklevel
            
            // The parent is added before its kids are walked, so every bookmark's descendants
            // follow it directly in the list; the end-page search relies on this order.
            this.bookmarkList.add(bookmark);
            List bookmarkNextKid = (List) levelBookmark.get("Kids");
            if (bookmarkNextKid!= null){
                bookmark.setKidBookmarks(bookmarkNextKid);
                extractBookmarksFromKid(numberOfPages, bookmarkNextKid, (bookmarkLevel +1));
            }
        }
    }

    public Bookmark(String bookmarkName, int level, int beginPage, int endPage){
        this.bookmarkName = bookmarkName;
        this.level = level;
        this.beginPage = beginPage;
        this.endPage = endPage;
    }



    public String getBookmarkName() {
        return bookmarkName;
    }



    public void setBookmarkName(String bookmarkName) {
        this.bookmarkName = bookmarkName;
    }



    public int getLevel() {
        return level;
    }



    public void setLevel(int level) {
        this.level = level;
    }



    public void setBeginPage(String bookmarkPage) {

        int beginPage;
        if (bookmarkPage !=null){

            // Only the first whitespace-separated token is parsed; a non-numeric token throws
            // NumberFormatException.
            beginPage = Integer.parseInt(( new StringTokenizer(bookmarkPage)).nextToken());
        } else {
            System.out.println("[Error] Bookmark-page information unavailable - impossible to split this PDF");
            // A bookmark without page information ends the whole program with status 1. The
            // assignment below only satisfies definite assignment.
            System.exit(1);
            beginPage = 0;
        }
        this.beginPage = beginPage;
    }

    public int getBeginPage() {
        return beginPage;
    }

    public int getEndPage() {
        return endPage;
    }



    /**
     * Takes the page where a following bookmark starts and stores the page before it: "7 …" gives
     * 6.
     */
    public void setEndPage(String bookmarkPage) {
        int endPage;
        endPage = Integer.parseInt(( new StringTokenizer(bookmarkPage)).nextToken());
        this.endPage = endPage - 1;
    }
    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public void dumpBookMarkList(){
        List<Bookmark> bookmarks = getBookmarkList();
        Bookmark bm;
        for(Iterator<Bookmark> iterator = bookmarks.iterator(); iterator.hasNext();) {
            bm = iterator.next();
            System.out.println(bm);
        }

    }

    /**
     * Example with 10 pages (limit 11): A at level 1 on page 1, A1 at level 2 on page 3, B at
     * level 1 on page 6. A and A1 both stop at B and end on 5, while B finds nothing after it and
     * ends on 10.
     */
    public void updateBookmarkListWithEndPage(){
        List<Bookmark> bookmarks = getBookmarkList();
        Bookmark bm;
        int endPage=0;
        for (int i=0; i<bookmarks.size();i++){
            bm = bookmarks.get(i);
            endPage = searchBookmarkEndPage(bm.getLevel(), bookmarks, bm.getEndPage(), i+1, bookmarks.size());
            // If the next section starts on this bookmark's own page, the end stays on that page
            // rather than dropping one below the begin page. For example, begin 6 with the next
            // start at 6 gives 6, not 5.
            if(endPage == bm.getBeginPage()){
                bm.setEndPage(endPage);
            } else {
                bm.setEndPage(endPage-1);
            }
        }
    }

    /**
     * Returns the begin page of the first later bookmark at the same or a shallower level, which
     * is where the current section stops. Deeper entries in between are its own descendants and
     * are skipped. With no such bookmark, the passed-in page count comes back.
     */
    public int searchBookmarkEndPage(int bookmarkLevel, List bmark, int numberOfPages, int beginSearchIndex, int endSearchIndex){
        for (int i= beginSearchIndex ; i< bmark.size() ; i++){
            Bookmark bm = (Bookmark)bmark.get(i);
            if (bm.getLevel() <= bookmarkLevel){
                return bm.getBeginPage();
            }
        }
        return numberOfPages;
    }

     @Override
     public String toString(){
        String dummy = "Bookmark [beginPage=" + this.getBeginPage()
        + ", bookmarkName=" + this.getBookmarkName()
        + ", endPage=" + this.getEndPage()
        + ", level=" + this.getLevel()
        +"]";
        return dummy;
    }


}
