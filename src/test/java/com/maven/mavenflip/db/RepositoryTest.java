/*
 * Checks the catalogue XML parsers and the Repository's update rules on Robolectric's SQLite. The
 * shared XML holds a theme, one banner, one publication with two editions (the second naming its
 * own cd) and one bare publication, so both defaults and overrides get read. The second test
 * stores parsed publications and editions, changes buy state and price, then imports the catalogue
 * again to see which stored values survive.
 */
package com.maven.mavenflip.db;

import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.parser.CategoriesXmlParser;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.parser.PublishsXmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    static final String XML = "<banca><tema url=\"http://h/t.zip\" corLinha=\"#C62828\"/><banners><banner id=\"1\" tipo=\"Zip\" src=\"http://h/b.zip\"/></banners>"
            + "<publicacao cd=\"REV\" nome=\"Revista\" permissionUrl=\"http://h/p\" allowRegister=\"true\" allowForget=\"sim\" lojaProdutoUrl=\"http://h/loja\">"
            + "<edicao ed=\"101\" titulo=\"Edição 101\" data=\"2026-06-01\" preco=\"R$ 9,90\" sku=\"rev_101\" gratis=\"false\" adMagSmart=\"1|2|3|4\"/>"
            + "<edicao cd=\"JOR\" ed=\"11\" gratis=\"true\"/></publicacao><publicacao cd=\"X\"/></banca>";

    /**
     * The bytes are UTF-8, so accented titles and names reach the parsers intact.
     */
    static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parsersReadTheCatalogueAttributes() throws Exception {
        PublishsXmlParser parser = new PublishsXmlParser(RuntimeEnvironment.getApplication());
        ArrayList<Publish> pubs = parser.parseXml(in(XML));
        assertEquals(2, pubs.size());
        Publish rev = pubs.get(0);
        assertEquals("http://h/p", rev.getPermissionUrl());
        assertEquals("http://h/loja", rev.getLojaProdutoUrl());
        assertTrue(rev.getAllowRegister());
        // allowForget="sim" is expected to read as false, while allowRegister="true" reads as
        // true.
        assertFalse(rev.getAllowForget());
        // The bare publication has no permissionUrl attribute and is expected to give an empty
        // string, not null.
        assertEquals("", pubs.get(1).getPermissionUrl());
        assertEquals("Zip", parser.getBanners().get(0).getType());
        assertEquals("http://h/t.zip", parser.getTheme().getUrlTheme());
        assertTrue(parser.getTheme().hasColorLineColor());
        // Reusing the parser on an empty catalogue must set its theme back to null and empty its
        // banner list, so nothing carries over from the earlier parse.
        parser.parseXml(in("<banca/>"));
        assertNull(parser.getTheme());
        assertTrue(parser.getBanners().isEmpty());

        ArrayList<Issue> issues = new IssuesXmlParser().parseXml(in(XML));
        assertEquals(2, issues.size());
        Issue i = issues.get(0);
        // The first edition has no cd of its own and takes its publication's; the second keeps its
        // own attribute, JOR.
        assertEquals("REV", i.getCd());
        assertEquals("R$ 9,90", i.getPrice());
        assertEquals("1|2|3|4", i.getAdMagSmart());
        assertFalse(i.isFree());
        assertEquals("JOR", issues.get(1).getCd());
        assertTrue(issues.get(1).isFree());

        ArrayList<Category> cats = new CategoriesXmlParser().parseXml(in("<categorias><categoria id=\"3\" nome=\"Imóveis\"/></categorias>"));
        assertEquals("3", cats.get(0).getId());
        assertEquals("Imóveis", cats.get(0).getName());
    }

    @Test
    public void updatesPublicationsByCdAndIssuesByCdAndEdKeepingWhatWasBought() throws Exception {
        Repository repo = new Repository(RuntimeEnvironment.getApplication());
        assertEquals("", repo.getConfig("missing"));
        // The parser gets a null context here; only the publications it returns are used.
        ArrayList<Publish> pubs = new PublishsXmlParser(null).parseXml(in(XML));
        long id = repo.updatePublish(pubs.get(0)).getDbId();
        pubs.get(0).setName("Nova");
        // Updating a publication with the same cd keeps its row id and overwrites the name.
        assertEquals(id, repo.updatePublish(pubs.get(0)).getDbId());
        assertEquals("Nova", repo.getPublishByCd("REV").getName());
        assertNotEquals(id, repo.updatePublish(pubs.get(1)).getDbId());

        ArrayList<Issue> issues = new IssuesXmlParser().parseXml(in(XML));
        // With its cd cleared, the second edition is filed under the given publication id, so it
        // is later found as REV/11.
        issues.get(1).setCd("");
        repo.updateIssueFromXMLissues(id, issues);
        assertEquals(id, repo.getIssueByCdEd("REV", "11").getPublishDbId());
        Issue bought = repo.getIssueBySku("rev_101");
        bought.setBuy(1);
        bought.setPrice("US$ 2");
        // One edition is marked bought and given a new price by its sku, and REV/11 gets buy state
        // 2, all before the second import.
        repo.updateIssuePricePlayBySku(bought);
        repo.setIssueBuy("REV", "11", 2);

        issues = new IssuesXmlParser().parseXml(in(XML.replace("Edição 101", "Nova 101")));
        issues.get(1).setCd("");
        // The re-import matches rows by cd and ed: the row id and buy state survive, the buy state
        // is also copied into the parsed object, and the title and price are read from the XML
        // again, replacing the price set above. Two rows in total show that no edition was
        // duplicated.
        repo.updateIssueFromXMLissues(id, issues);
        Issue again = repo.getIssueByCdEd("REV", "101");
        assertEquals(bought.getDbId(), again.getDbId());
        assertEquals(1, again.getBuy());
        assertEquals(1, issues.get(0).getBuy());
        assertEquals("Nova 101", again.getTitle());
        assertEquals("R$ 9,90", again.getPrice());
        assertEquals(2, repo.getIssueByCdEd("REV", "11").getBuy());
        assertEquals(2, repo.getIssuesOfPublish(id).size());
    }
}
