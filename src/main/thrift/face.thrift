namespace java norrelia.face.thriftservice

struct ThriftImage {
	1: binary data,
	2: bool re_detect_face,
	3: list<list<i32>> pts,
	4: bool re_detect_landmark
}

struct FaceResult {
	1: list<i32> bbox
}

struct LandmarkResult {
	1: i32 landmark_count,
	2: list<i32> pts
}

struct ReIDFeatures {
	1: list<double> features
}

struct AgeInfo {
	1: string str,
	2: double score
}

struct GenderInfo {
	1: string str,
	2: double score
}

service Serv {
	list<FaceResult> GetFaces(1: ThriftImage img),
	list<LandmarkResult> GetLandmark(1: ThriftImage img),
	list<LandmarkResult> GetLandmark_68pts(1: ThriftImage img),
	list<ReIDFeatures> GetFeature(1: ThriftImage img),
	list<AgeInfo> GetAge(1: ThriftImage img),
	list<GenderInfo> GetGender(1: ThriftImage img),
	list<ThriftImage> SearchFace(1: ThriftImage img, 2: i32 top_n),
	void AddFace(1: ThriftImage img)
}
